/*
 * Shows a given string in the theme's small body style and error color, with no state of its own.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 以错误色显示的提示文字。
@Composable
internal fun StatsBodyErrorText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
    )
}
