package sc.eidolon.nativeapp.model

/** An achievement plus your progress and its stages. */
data class Achievement(
    val id: String,
    val progress: AchievementProgress,
    val stages: List<AchievementStage>,
)
