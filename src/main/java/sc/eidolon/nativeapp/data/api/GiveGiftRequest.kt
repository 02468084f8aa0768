/*
 * Request body holding one gift identifier, serialized under the JSON key gift_id.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiveGiftRequest(
    @SerialName("gift_id") val giftId: String,
)
