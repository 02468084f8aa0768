package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Предмет в рюкзаке: подарок и его количество. */
@Serializable
data class BackpackDto(
    @SerialName("gift_id") val giftId: String,
    val count: Int = 0,
)
