/*
 * Serializable character entry where only id is required, and missing fields fall back to
 * defaults.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiftCharacterDto(
    val id: String,
    val tier: String? = null,
    val cooling: Boolean = false,
    @SerialName("cooldown_until") val cooldownUntil: String? = null,
)
