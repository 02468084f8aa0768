/*
 * Lays out a stats summary as one row of three equal-width figures for turns, calls and call
 * minutes, plus a second row for gifts given and liked that appears only when gift data is
 * present.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sc.eidolon.nativeapp.model.Stats

// 三个核心数字 + 可选的送礼 / 喜欢。
@Composable
internal fun StatsBodyFigureRow(stats: Stats) {
    // The calls value supplies both the count figure and the seconds behind the duration figure.
    val calls = stats.range.calls
    // A null gifts value means the whole second row and its spacer are skipped.
    val gifts = stats.range.gifts
    // 回合 / 通话 / 通话时长
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Figure(
            label = "回合",
            value = stats.range.turns,
            unit = null,
            modifier = Modifier.weight(1f),
        )
        Figure(
            label = "通话",
            value = calls.count,
            unit = "次",
            modifier = Modifier.weight(1f),
        )
        // Seconds pass through callMinutes before display, and that result is shown with the
        // minute unit.
        val minutes = callMinutes(calls.seconds)
        Figure(
            label = "通话时长",
            value = minutes,
            unit = "分",
            modifier = Modifier.weight(1f),
        )
    }
    // 送出的礼物 / 她喜欢的
    if (gifts != null) {
        // The spacer is inside the null check, so no gap is left under the first row when gifts
        // are absent.
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only two weighted figures share this row, so each takes half the width.
            Figure(
                label = "送出的礼物",
                value = gifts.given,
                unit = null,
                modifier = Modifier.weight(1f),
            )
            Figure(
                label = "她喜欢的",
                value = gifts.liked,
                unit = null,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
