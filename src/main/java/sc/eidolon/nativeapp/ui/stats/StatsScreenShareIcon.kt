/*
 * Swaps the share icon for a small spinner while the sharing flag is true; shareStats sets it back
 * to false when the share ends.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
@Suppress("FunctionNaming")
internal fun ShareIconContent(sharing: MutableState<Boolean>) {
    // Reading sharing.value here recomposes this content whenever the flag changes.
    if (sharing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Outlined.Share, contentDescription = "分享统计")
    }
}
