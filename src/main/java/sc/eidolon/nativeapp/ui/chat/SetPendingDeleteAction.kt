/*
 * Click handler that records one conversation in shared pending-delete state, replacing any
 * earlier pending value, without deleting anything.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.MutableState
import sc.eidolon.nativeapp.model.Conversation

internal class SetPendingDeleteAction(
    private val conversation: Conversation,
    private val pendingDelete: MutableState<Conversation?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = conversation
    }
}
