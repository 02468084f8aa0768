/*
 * Wraps ChatViewModel.backToCurrent as a no-argument function object for callers.
 */
package sc.eidolon.nativeapp.ui.chat

/** Stateless [viewModel] handler. */
internal class ChatScreenBackToCurrent(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToCurrent()
    }
}
