package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Preview of the most recent message; every field is optional so a missing key never breaks decoding.
@Serializable
data class LastMessageDto(
    val role: String? = null,
    val text: String? = null,
    val ja: String? = null,
    val zh: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val photo: Boolean? = null,
    @SerialName("reach_out") val reachOut: Boolean? = null,
    val type: String? = null,
    val kind: String? = null,
    @SerialName("gift_name") val giftName: String? = null,
)
