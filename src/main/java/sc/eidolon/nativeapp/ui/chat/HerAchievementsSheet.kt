/*
 * Renders a modal bottom sheet from a ChatState, showing a spinner while loading, an error with a
 * retry button, a notice when no achievement data exists, or else the achievement rows followed by
 * a complete-set status row. The caller owns all state and only hears back through the dismiss and
 * retry callbacks. The branches are checked in order, so loading wins over an error, and an error
 * hides any achievement data still held.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import sc.eidolon.nativeapp.ui.gifts.AchievementRow

/** Bottom sheet with her achievements followed by the complete-set progress,
 *  showing a loading, error or empty state instead when there is nothing to list. */
@Composable
fun HerAchievementsSheet(
    state: ChatState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                state.character?.name?.let { "${it}的成就" } ?: "她的成就",
                style = MaterialTheme.typography.titleMedium,
            )
            when {
                state.achievementsLoading -> CircularProgressIndicator()
                state.achievementsError != null -> {
                    Text(
                        state.achievementsError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = onRetry) { Text("重试") }
                }
                // A null value means achievements are not open, which differs from an empty list:
                // an empty list takes the else branch and shows only the complete-set row.
                state.herAchievements == null -> Text(
                    "成就暂时没有开放。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> {
                    val ha = state.herAchievements
                    for (a in ha.achievements) AchievementRow(a)
                    val c = ha.complete
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The weight lets this label take the spare width, which pushes any
                        // reset-card count to the right edge.
                        Text(
                            if (c.completedAt != null) "集齐了" else "集齐",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The count shows only while the set is incomplete and positive:
                        // completedAt null with resetCards 2 shows ×2, while a completed set or a
                        // count of 0 shows nothing.
                        if (c.completedAt == null && c.resetCards > 0) {
                            Text(
                                "重置卡 ×${c.resetCards}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
            // Together with the 12dp column spacing, this leaves 20dp above the bottom padding.
            Spacer(Modifier.height(8.dp))
        }
    }
}
