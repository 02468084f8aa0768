/*
 * Pairs a required character id with an integer given count.
 */
package sc.eidolon.nativeapp.model

data class StatsGiftMost(
    val characterId: String,
    val given: Int,
)
