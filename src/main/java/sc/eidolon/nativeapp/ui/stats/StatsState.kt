/*
 * Immutable snapshot of the stats screen that StatsViewModel replaces by copy; loading starts true
 * until the first result or error.
 */
package sc.eidolon.nativeapp.ui.stats

import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Stats

data class StatsState(
    val loading: Boolean = true,
    val stats: Stats? = null,
    val characters: Map<String, Character> = emptyMap(),
    val range: String = "all",
    val busy: Boolean = false,
    val error: String? = null
)
