/*
 * Shows a share icon button in a row, enabled only when sharing is allowed and the shared sharing
 * flag is not set. A tap with non-null stats raises that flag and launches shareStats in the given
 * scope, passing it the same flag, context and StatsState.
 */
package sc.eidolon.nativeapp.ui.stats

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.model.Stats

internal class StatsShareAction(
    private val shareable: Boolean,
    private val stats: Stats?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val state: StatsState,
    private val sharing: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        val isEnabled = shareable && !isSharing(sharing)
        IconButton(
            enabled = isEnabled,
            onClick = {
                stats?.let {
                    // The flag is set before the coroutine starts, so it is already up while
                    // shareStats runs. When stats is null, a tap does nothing.
                    setSharing(sharing, true)
                    scope.launch {
                        shareStats(context, it, state, sharing)
                    }
                }
            },
        ) { ShareIconContent(sharing) }
    }
}
