/*
 * A stage's goal and draws; unlocked is true only when unlockedAt is non-null.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

data class AchievementStage(
    val goal: AchievementGoal,
    val draws: Int,
    val unlockedAt: Instant? = null,
) {
    val unlocked: Boolean get() = unlockedAt != null
}
