package sc.eidolon.nativeapp.model

/** achievements + complete 合一。 */
data class HerAchievements(
    val achievements: List<Achievement>,
    val complete: CompleteInfo,
)
