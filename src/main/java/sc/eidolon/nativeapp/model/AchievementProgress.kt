package sc.eidolon.nativeapp.model

/** Your recorded progress toward an achievement. */
sealed interface AchievementProgress {
    data class Count(val value: Long) : AchievementProgress
    data class Tier(val tier: String) : AchievementProgress
    /**
     * None means no progress is recorded, which is distinct from a Count of zero.
     */
    data object None : AchievementProgress
}
