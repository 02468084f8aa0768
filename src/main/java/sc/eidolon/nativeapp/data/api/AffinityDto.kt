/*
 * Serializable flags and an optional tier, where any missing key falls back to its default.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * up defaults to null, so an absent value stays distinct from false.
 */
@Serializable
data class AffinityDto(
    val up: Boolean? = null,
    @SerialName("tier_changed") val tierChanged: Boolean = false,
    val tier: String? = null,
    val cooldown: Boolean = false,
    val thawed: Boolean = false,
)
