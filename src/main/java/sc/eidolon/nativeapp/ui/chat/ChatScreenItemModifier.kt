/*
 * Composable per-item modifier factory that ignores the string and returns the empty Modifier.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ChatScreenItemModifier : @Composable (String) -> Modifier {
    @Composable
    override fun invoke(it: String): Modifier = Modifier
}
