package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Records whether the user is currently scrolled to the bottom of the message list.
internal class UserAtBottomCollector(
    private val userAtBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * Each emitted value overwrites the state, so only the latest at-bottom flag is kept. Repeated
     * equal values leave the stored value unchanged.
     */
    override suspend fun emit(value: Boolean) {
        userAtBottom.value = value
    }
}
