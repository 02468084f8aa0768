package sc.eidolon.nativeapp.model

/** 每日任务单项：进度与完成状态 */
data class DailyTask(
    val id: String,
    val done: Boolean,
    val progress: Int,
    val goal: Int,
    val draws: Int,
)
