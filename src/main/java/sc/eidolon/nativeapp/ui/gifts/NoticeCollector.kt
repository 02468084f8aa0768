package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Marks each one-shot notice as consumed and shows it in the snackbar host. */
internal class NoticeCollector(
    private val vm: GiftsViewModel,
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The notice is consumed before the suspending showSnackbar call, so it is cleared even if
        // that call is cancelled.
        vm.consumeNotice()
        snackbar.showSnackbar(value)
    }
}
