/*
 * A stage's goal is either a numeric count or a named tier.
 */
package sc.eidolon.nativeapp.model

sealed interface AchievementGoal {
    data class Count(val value: Long) : AchievementGoal
    data class Tier(val tier: String) : AchievementGoal
}
