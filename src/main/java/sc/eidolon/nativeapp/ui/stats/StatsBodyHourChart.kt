/*
 * Shows the by-hour chart card only when at least one hour has a positive count.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.Stats

internal class StatsBodyHourChart(private val stats: Stats) {

    @Composable
    fun LazyItemScope.Content() {
        if (stats.range.byHour.any { it > 0 }) {
            HourChartCard(stats.range.byHour)
        }
    }
}
