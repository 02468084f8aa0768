/*
 * Gift totals plus an optional GiftMostDto; missing JSON fields become zero or null.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class GiftsDto(
    val given: Int = 0,
    val liked: Int = 0,
    val most: GiftMostDto? = null,
)
