/*
 * Renders a centered column of call-opener text. It shows either an error line, or a main line
 * with an optional fainter line beneath it. In both cases an optional line with the hearing text
 * follows. All text comes from constructor values, so an instance always draws the same content.
 */
package sc.eidolon.nativeapp.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class CallOpenerContent(
    private val error: String?,
    private val ja: String?,
    private val zh: String?,
    private val hearing: String,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A non-null error replaces both ja and zh, even when they are set.
            if (error != null) {
                Text(
                    text = error,
                    color = Color(0xFFFFB4ABL),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // A null ja still produces an empty Text, so this line keeps its place and
                // spacing.
                Text(
                    text = ja ?: "",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // zh appears only when it is non-null and not blank; for example, "  " is skipped.
                zh?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // The hearing line is drawn under either branch, including the error case, and blank
            // text is skipped.
            hearing.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = "听到：$it",
                    color = Color.White.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
