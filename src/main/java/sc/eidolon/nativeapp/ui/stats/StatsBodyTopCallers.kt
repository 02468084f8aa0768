/*
 * Shows a ranking of up to five characters with the longest call time in the selected range,
 * valued by rounded seconds and labelled with callMinutes. It is skipped entirely when no
 * character has call time.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.math.roundToInt
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Stats

internal class StatsBodyTopCallers(
    private val stats: Stats,
    private val characters: Map<String, Character>,
    private val baseUrl: String,
) {

    @Composable
    fun LazyItemScope.Content() {
        // Characters with zero call time are dropped before sorting, so the ranking holds at most
        // five entries and may hold none.
        val top = stats.range.characters
            .filter { it.callSeconds > 0.0 }
            .sortedByDescending { it.callSeconds }
            .take(5)
        if (top.isNotEmpty()) {
            Ranking(
                "通话最久",
                top,
                characters,
                baseUrl,
                { it.callSeconds.roundToInt() },
                { "${callMinutes(it)} 分" },
            )
        }
    }
}
