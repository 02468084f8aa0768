/*
 * Shows a small tappable pill that reads either the relationship tier or, while a cooldown is
 * still running, the time left until it ends, with an optional up or down arrow from the latest
 * change. Tapping the pill sets the local open flag, which shows a dialog with the same
 * cooling-or-tier choice, an explanatory note and a chip row over TIER_LADDER. The dialog's
 * buttons clear that flag before calling the gift or achievements callback. Cooldown checks use
 * the passed now and zone, not the device clock.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.model.AffinityChange
import sc.eidolon.nativeapp.model.AffinityStatus
import sc.eidolon.nativeapp.model.TIER_LADDER
import sc.eidolon.nativeapp.model.tierLabel
import sc.eidolon.nativeapp.model.tierNote
import sc.eidolon.nativeapp.model.untilText
import sc.eidolon.nativeapp.ui.theme.herColors

/**
 * The color string only feeds herColors, whose mark colour tints the heart, the up arrow and the
 * highlighted chip; change may be null.
 */
@Composable
fun AffinityBadge(
    name: String,
    color: String,
    status: AffinityStatus,
    change: AffinityChange?,
    now: Instant,
    zone: ZoneId,
    onGiveGift: () -> Unit,
    onAchievements: () -> Unit,
) {
    // Kept by remember, so it survives recomposition but starts false again whenever the badge
    // re-enters composition; every close path sets it back to false.
    var open by remember { mutableStateOf(false) }
    val colors = herColors(color)
    // Cooling down while the cooldown end still lies in the future.
    val cooling = (status.cooldownUntil?.isAfter(now) ?: false)
    // Because isAfter is strict, a cooldown ending exactly at now, or a null cooldownUntil, counts
    // as not cooling, so the heart and tier label show again.
    Surface(
        modifier = Modifier.clickable { open = true },
        shape = RoundedCornerShape(100.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = if (cooling) Icons.Outlined.HourglassEmpty else Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (cooling) MaterialTheme.colorScheme.onSurfaceVariant else colors.mark,
            )
            // When tierLabel returns blank, the pill falls back to a fixed label so it never shows
            // empty text; the dialog title has no such fallback.
            Text(
                text = if (cooling) untilText(status.cooldownUntil, now, zone) else tierLabel(status.tier).ifBlank { "关系" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // An arrow appears only when change and its up flag are both non-null: true draws an
            // upward arrow in the mark colour, false a downward arrow in the error colour.
            change?.up?.let { up ->
                Icon(
                    imageVector = if (up) Icons.Outlined.ArrowUpward else Icons.Outlined.ArrowDownward,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = if (up) colors.mark else MaterialTheme.colorScheme.error,
                )
            }
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false; onGiveGift() }) { Text("送她一件礼物") } },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Each button clears open before its callback runs, so the dialog is already
                    // closing whatever the callback goes on to do.
                    TextButton(onClick = { open = false; onAchievements() }) { Text("成就") }
                    TextButton(onClick = { open = false }) { Text("关闭") }
                }
            },
            title = { Text(if (cooling) name else "$name · ${tierLabel(status.tier)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // While cooling, the remaining-time text gets a fixed suffix; otherwise the
                    // tier's own note is shown.
                    Text(
                        text = if (cooling) untilText(status.cooldownUntil, now, zone) + " 以后可以再找她。送她一件礼物也可能让她消气。" else tierNote(status.tier),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        // current is false for every chip while cooling, so no tier is highlighted
                        // during a cooldown; the same happens if status.tier is not in
                        // TIER_LADDER.
                        TIER_LADDER.forEach { t ->
                            val current = !cooling && t == status.tier
                            // The current tier is filled with her colour; the others sit on the surface variant.
                            Surface(
                                modifier = Modifier.background(
                                    if (current) Color.Transparent else MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(8.dp),
                                ),
                                shape = RoundedCornerShape(8.dp),
                                color = if (current) colors.mark else Color.Transparent,
                            ) {
                                // The label colour flips to the plain surface colour on the
                                // highlighted chip so it stays readable on the mark fill.
                                Text(
                                    text = tierLabel(t),
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    color = if (current) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // This closing hint is the same in both states and does not depend on status.
                    Text(
                        text = "她对你的态度会随你说的话变化。低于「信任」时，不联系也会慢慢回到「信任」。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }
}
