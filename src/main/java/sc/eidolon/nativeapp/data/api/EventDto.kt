package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A conversation event (hung_up, gift, ended); only id and kind must be present to decode.
 */
@Serializable
data class EventDto(
    val type: String = "event",
    val id: Int,
    val kind: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("gift_name") val giftName: String? = null,
    @SerialName("gift_id") val giftId: String? = null,
    val affinity: AffinityDto? = null,
)
