/*
 * Daily task board whose completion figures are derived from each task's done flag.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/** 每日任务板 */
data class DailyTasks(
    val tasks: List<DailyTask>,
    /** 下次刷新时间 */
    val renewsAt: Instant? = null,
) {
    val doneCount: Int get() = tasks.count { it.done }
    /**
     * An empty task list counts as not all done, whereas all() on its own would return true.
     */
    val allDone: Boolean get() = tasks.isNotEmpty() && tasks.all { it.done }
}
