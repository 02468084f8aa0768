/*
 * Draws the chat top bar's back arrow. When a past conversation is open, the click returns to the
 * current chat through the view model; otherwise the caller's onBack runs.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val viewing: PastConversation?,
    private val vm: ChatViewModel,
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The same null check also picks the content description, so the action and the
        // accessibility label stay in step.
        IconButton(onClick = { if (viewing != null) vm.backToCurrent() else onBack() }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = if (viewing != null) "回到当前对话" else "返回对话列表",
            )
        }
    }
}
