package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shows a spinner while a message is being sent, otherwise the send icon.
internal fun sendOrBusyIcon(
    state: ChatState,
): @Composable () -> Unit = {
    if (state.busy) {
        // The spinner is sized to 20dp to roughly match the icon it replaces, so the button stays
        // the same size while busy.
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        // The content description gives screen readers a label for an icon with no text.
        Icon(Icons.Filled.Send, "发送")
    }
}
