/*
 * Fetches characters and latest conversations concurrently, indexes conversations by character id,
 * and publishes both with arranged rows as one observable state. setQuery rearranges only what the
 * last successful load cached.
 */
package sc.eidolon.nativeapp.ui.conversations

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.repo.CharacterRepository
import sc.eidolon.nativeapp.data.repo.ConversationRepository
import sc.eidolon.nativeapp.model.ConversationList

/** 对话列表 ViewModel：并行拉取角色与最新会话，按查询生成列表行。 */
class ConversationListViewModel(
    private val charactersRepo: CharacterRepository,
    private val conversationsRepo: ConversationRepository,
) : ViewModel() {

    /**
     * Replaced as a whole via copy, so Compose recomposes on each assignment.
     */
    var state by mutableStateOf(ConversationListState())
        private set

    /**
     * Guards against overlapping loads: a call made while one runs is dropped, not queued.
     */
    private var busy = false

    fun load(background: Boolean = false) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                // If either fetch throws, coroutineScope cancels the other and rethrows into the
                // catch below.
                coroutineScope {
                    val chars = async { charactersRepo.all() }
                    val latestList = async { conversationsRepo.latest() }
                    val characters = chars.await()
                    val latest = latestList.await()
                    // On duplicate character ids, the last conversation in the list wins.
                    val map = latest.associateBy { it.characterId }
                    state = state.copy(
                        loading = false,
                        characters = characters,
                        latest = map,
                        rows = ConversationList.arrange(characters, map, state.query),
                        error = null,
                    )
                }
            } catch (e: Exception) {
                // Previously loaded characters and rows stay; only loading and error change.
                state = state.copy(loading = false, error = e.message ?: "对话列表载入失败")
            } finally {
                busy = false
            }
        }
    }

    fun setQuery(query: String) {
        state = state.copy(query = query, rows = ConversationList.arrange(state.characters, state.latest, query))
    }
}
