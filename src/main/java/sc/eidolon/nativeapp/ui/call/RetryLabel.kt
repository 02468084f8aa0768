/*
 * Composable label that shows a fixed retry string in the given accent color and takes a RowScope,
 * so it can be passed as row content.
 */
package sc.eidolon.nativeapp.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class RetryLabel(private val accent: Color) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "重试",
            color = accent,
        )
    }
}
