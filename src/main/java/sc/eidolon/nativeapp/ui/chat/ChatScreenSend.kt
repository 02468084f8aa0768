/*
 * Forwards each invocation straight to ChatViewModel.send as a plain callback.
 */
package sc.eidolon.nativeapp.ui.chat

/** Stateless [viewModel] handler. */
internal class ChatScreenSend(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
