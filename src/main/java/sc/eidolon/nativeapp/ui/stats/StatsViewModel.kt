/*
 * Loads statistics for a chosen range and publishes them as Compose state, fetching the character
 * list only while it is still empty. Each load call takes a new id, and each step after a
 * suspension checks it, so a slower, superseded request cannot overwrite a newer one.
 */
package sc.eidolon.nativeapp.ui.stats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.repo.CharacterRepository

class StatsViewModel(
    private val api: EidolonApi,
    private val charactersRepo: CharacterRepository
) : ViewModel() {
    var state by mutableStateOf(StatsState())
        private set
    // Bumped on every load so results of superseded loads are dropped
    private var loadId = 0

    init { load("all") }

    fun load(range: String) {
        val id = ++loadId
        // loading is true only before any stats exist; later reloads keep the old stats visible
        // and set only busy.
        state = state.copy(loading = state.stats == null, range = range, busy = true, error = null)
        viewModelScope.launch {
            try {
                val stats = api.stats(range)
                if (id != loadId) return@launch
                var chars = state.characters
                if (chars.isEmpty()) {
                    // A failed character fetch gives an empty map, so stats still show and the
                    // next load retries the fetch.
                    chars = runCatching { charactersRepo.all() }.getOrDefault(emptyList()).associateBy { it.id }
                    if (id != loadId) return@launch
                }
                state = state.copy(loading = false, stats = stats, characters = chars, busy = false)
            } catch (e: Exception) {
                if (id != loadId) return@launch
                state = state.copy(loading = false, busy = false, error = e.message ?: "统计没能读取")
            }
        }
    }
}
