package sc.eidolon.nativeapp.model

/** 与某个角色的互动统计。 */
data class CharacterStats(
    val characterId: String,
    /** 对话轮次 */
    val turns: Int,
    /** 初遇至今的天数 */
    val daysKnown: Int,
    /** 通话总时长（秒） */
    val callSeconds: Double
)
