/*
 * Adapts ChatViewModel.onDraftChange into a (String) -> Unit callback, passing each draft through
 * unchanged.
 */
package sc.eidolon.nativeapp.ui.chat

/** Stateless [viewModel] handler. */
internal class ChatScreenDraftChange(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(draft: String) {
        viewModel.onDraftChange(draft)
    }
}
