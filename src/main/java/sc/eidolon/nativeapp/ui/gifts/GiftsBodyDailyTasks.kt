/*
 * Binds the daily tasks, the current instant, the zone and two navigation callbacks so that a lazy
 * list item can render DailyTasksCard.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.model.DailyTasks

internal class GiftsBodyDailyTasks(
    private val tasks: DailyTasks,
    private val now: Instant,
    private val zone: ZoneId,
    private val state: GiftsUiState,
    private val onOpenConversations: () -> Unit,
    private val onPickGiftForTask: () -> Unit,
) {
    /**
     * justDoneTasks is read from state at each invoke, not at construction, and reaches the card
     * as completing; the scope is unused.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = DailyTasksCard(tasks = tasks, now = now, zone = zone, completing = state.justDoneTasks, onOpenConversations = onOpenConversations, onPickGiftForTask = onPickGiftForTask)
}
