/*
 * Shows three figures side by side: days known, the current visit streak and the longest visit
 * streak, each measured in days.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sc.eidolon.nativeapp.model.Stats

internal class StatsBodyFigures(private val stats: Stats) {

    @Composable
    fun LazyItemScope.Content() {
        // Each figure has weight 1f, so the three share the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Figure("认识", stats.daysKnown, "天", Modifier.weight(1f))
            Figure("连续来访", stats.visits.current, "天", Modifier.weight(1f))
            Figure("最长连续", stats.visits.longest, "天", Modifier.weight(1f))
        }
    }
}
