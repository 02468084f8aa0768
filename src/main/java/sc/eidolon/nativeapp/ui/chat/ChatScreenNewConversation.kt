/*
 * Exposes ChatViewModel.newConversation as a no-argument callback holding only the view model.
 */
package sc.eidolon.nativeapp.ui.chat

/** Stateless [viewModel] handler. */
internal class ChatScreenNewConversation(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.newConversation()
    }
}
