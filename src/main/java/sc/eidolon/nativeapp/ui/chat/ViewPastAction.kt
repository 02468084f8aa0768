/*
 * Click handler that closes the history panel by clearing showHistory, then asks the view model to
 * show the chosen past conversation.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.MutableState
import sc.eidolon.nativeapp.model.Conversation

internal class ViewPastAction(
    private val vm: ChatViewModel,
    private val conversation: Conversation,
    private val showHistory: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHistory.value = false
        vm.viewPast(conversation)
    }
}
