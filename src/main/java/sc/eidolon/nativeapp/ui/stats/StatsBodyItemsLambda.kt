/*
 * Adapts statsBodyItems into a function object that a lazy list can call with its scope.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.foundation.lazy.LazyListScope
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Stats

class StatsBodyItemsLambda(
    val range: String,
    val stats: Stats,
    val baseUrl: String,
    val busy: Boolean,
    val characters: Map<String, Character>,
    val status: String,
    val onRangeSelected: (String) -> Unit,
    val title: String,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Passes the stored values in the order statsBodyItems expects, with the scope last.
        statsBodyItems(range, stats, baseUrl, busy, characters, status, onRangeSelected, title, scope)
    }
}
