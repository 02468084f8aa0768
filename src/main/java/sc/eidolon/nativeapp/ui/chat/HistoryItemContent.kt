/*
 * Renders one row of a lazy conversation-history list followed by a divider, marking whether the
 * row's conversation is the active chat or the one being viewed.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.ZoneId
import sc.eidolon.nativeapp.model.Conversation

internal class HistoryItemContent(
    private val items: List<Conversation>,
    private val state: ChatState,
    private val viewing: PastConversation?,
    private val zone: ZoneId,
    private val vm: ChatViewModel,
    private val showHistory: MutableState<Boolean>,
    private val pendingDelete: MutableState<Conversation?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val conv = items[i]
        HistoryRow(
            conv = conv,
            isCurrent = conv.id == state.conversationId,
            isViewing = conv.id == viewing?.conversation?.id,
            zone = zone,
            onClick = remember(vm, conv) { ViewPastAction(vm, conv, showHistory) },
            onDelete = remember(conv) { SetPendingDeleteAction(conv, pendingDelete) },
        )
        HorizontalDivider()
    }
}
