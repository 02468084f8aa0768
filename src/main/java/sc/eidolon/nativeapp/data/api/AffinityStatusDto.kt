package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Affinity status as returned by the API. Both fields are optional and
 * default to null when missing from the payload.
 */
@Serializable
data class AffinityStatusDto(
    // Current tier, or null when absent.
    val tier: String? = null,
    // Cooldown end, sent on the wire as "cooldown_until"; null when absent.
    @SerialName(value = "cooldown_until")
    val cooldownUntil: String? = null,
)
