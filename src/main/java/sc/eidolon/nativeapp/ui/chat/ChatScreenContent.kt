/*
 * Builds, outside composition, a lambda that an AnimatedContent scope calls with the current
 * ChatPhase. Two states come in: state drives the error text, the pinch gesture, her name and the
 * composer, while displayState feeds only the message list. User actions go back to ChatViewModel
 * through method references, and now is read as now.value inside the lambda.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.ui.components.LoadingState
import sc.eidolon.nativeapp.ui.components.MessageState
import sc.eidolon.nativeapp.ui.theme.HerColors

// Content shown for each chat phase: a loading view, an error view with retry, or the
// message list followed by either the past-conversation footer or the message composer.
internal fun chatScreenContent(
    state: ChatState,
    vm: ChatViewModel,
    displayState: ChatState,
    her: HerColors,
    baseUrl: String,
    zone: ZoneId,
    viewing: PastConversation?,
    cooling: Boolean,
    onOpenSettings: () -> Unit,
    onOpenGifts: (String) -> Unit,
    characterId: String,
    now: State<Instant>,
): @Composable AnimatedContentScope.(ChatPhase) -> Unit = { phase ->
    when (phase) {
        ChatPhase.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { LoadingState("正在打开对话") }

        ChatPhase.Error -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // openError may be null; the pair gives the retry button's label and its action, which
            // asks the view model to open the conversation again.
            MessageState(
                title = "对话没能打开",
                detail = state.openError,
                "重试" to { vm.retryOpen() },
            )
        }

        ChatPhase.Chat -> Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) lets the list take all height left after the footer or composer below it;
            // pinching stays off until affinity is non-null.
            MessageList(
                state = displayState,
                her = her,
                baseUrl = baseUrl,
                now = now.value,
                zone = zone,
                pinchEnabled = state.affinity != null,
                modifier = Modifier.weight(1f),
            )
            // While a past conversation is viewed, its end time replaces the composer, and the
            // footer's action returns to the current conversation.
            if (viewing != null) {
                PastConversationFooter(viewing.ended, onView = vm::backToCurrent)
            } else {
                // Falls back to 她 while no character is loaded; the gifts callback captures
                // characterId, so the composer needs no id of its own.
                Composer(
                    state = state,
                    herName = state.character?.name ?: "她",
                    cooling = cooling,
                    zone = zone,
                    onText = vm::onDraftChange,
                    onSend = vm::send,
                    onOpenSettings = onOpenSettings,
                    onOpenGifts = { onOpenGifts(characterId) },
                    onDismissFailure = vm::dismissFailure,
                )
            }
        }
    }
}
