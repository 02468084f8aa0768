/*
 * Pairs an achievement name with stage and draw counts; the character id defaults to null.
 */
package sc.eidolon.nativeapp.model

data class RewardAchievement(
    val achievement: String,
    val characterId: String? = null,
    val stage: Int,
    val draws: Int,
)
