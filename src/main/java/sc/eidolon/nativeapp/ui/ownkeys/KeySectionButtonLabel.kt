/*
 * Labels a key section's button: "修改" once configured, "填写" while not yet configured.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.KeySectionButtonLabel(configured: Boolean) {
    Text(if (configured) "修改" else "填写")
}
