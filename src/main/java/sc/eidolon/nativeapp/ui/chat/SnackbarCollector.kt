/*
 * For each emitted message, dismisses the view model's reward notice, then shows the message as a
 * snackbar; showSnackbar suspends until dismissed, so later messages wait.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(
    private val vm: ChatViewModel,
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        vm.dismissRewardNotice()
        snackbar.showSnackbar(value)
    }
}
