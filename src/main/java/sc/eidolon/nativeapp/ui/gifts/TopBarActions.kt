/*
 * Renders one refresh icon button for a top bar; tapping it calls the view model's refresh with
 * quiet set to false.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Top bar action that reloads the screen's data. */
internal class TopBarActions(private val vm: GiftsViewModel) {
    /**
     * As a RowScope extension, this can only be invoked inside a Row-scoped content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = { vm.refresh(quiet = false) }) { Icon(Icons.Filled.Refresh, "기프트 다시 불러오기") }
    }
}
