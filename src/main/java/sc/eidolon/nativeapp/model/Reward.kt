/*
 * Holds the counts and lists of an accrued reward, where every field defaults to nothing granted.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/** An accrued reward bundle. */
data class Reward(
    val draws: Int = 0,
    val resetCards: Int = 0,
    val dailyTasks: List<String> = emptyList(),
    val achievements: List<RewardAchievement> = emptyList(),
    val completed: List<RewardCompletion> = emptyList(),
    val rewardedAt: Instant? = null,
) {
    /**
     * Ignores rewardedAt, so a bundle holding only a timestamp still counts as empty.
     */
    val isEmpty: Boolean
        get() = draws == 0 && resetCards == 0 && dailyTasks.isEmpty() && achievements.isEmpty() && completed.isEmpty()
}
