/*
 * Provides the back arrow that calls onBack when tapped; the auto-mirrored icon flips for
 * right-to-left layouts.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun backNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description gives screen readers a spoken label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
