/*
 * Holds given and liked counts; the most entry is optional and defaults to null.
 */
package sc.eidolon.nativeapp.model

data class StatsGifts(
    val given: Int,
    val liked: Int,
    val most: StatsGiftMost? = null,
)
