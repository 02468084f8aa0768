/*
 * One drawn item; kind must be present, and JSON gift_id fills giftId, or null when absent.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DrawnDto(
    val kind: String,
    @SerialName("gift_id") val giftId: String? = null,
)
