/*
 * Holds the memories screen's state as Compose state and changes it only from coroutines in
 * viewModelScope. load fetches both lists concurrently and stores them in a single update; delete
 * and clear each check both busy markers before launching. Every path, success or failure, resets
 * the flag it set and routes any failure text into error.
 */
package sc.eidolon.nativeapp.ui.memories

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.repo.CharacterRepository
import sc.eidolon.nativeapp.data.repo.MemoryRepository

/**
 * Memories screen. Loads memories and characters in parallel; per-memory delete
 * (guarded by per-row busy id); clear-all never overlaps a delete.
 */
class MemoriesViewModel(
    private val memoriesRepo: MemoryRepository,
    private val charactersRepo: CharacterRepository,
) : ViewModel() {

    var state by mutableStateOf(MemoriesState())
        private set

    /**
     * Loading starts when the view model is created, so the first fetch needs no call from the
     * screen.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            state = state.copy(loading = true, error = null)
            try {
                // Inside coroutineScope, a failure in either request cancels the other and
                // rethrows to the catch below, so one error ends loading without partial data.
                coroutineScope {
                    val m = async { memoriesRepo.all() }
                    val c = async { charactersRepo.all() }
                    // Characters are indexed by id for lookup per memory.
                    state = state.copy(
                        loading = false,
                        memories = m.await(),
                        characters = c.await().associateBy { it.id },
                    )
                }
            } catch (e: Exception) {
                // The fallback text is used only when the exception carries no message.
                state = state.copy(loading = false, error = e.message ?: "记忆载入失败")
            }
        }
    }

    fun delete(id: Int) {
        // A delete requested while another delete or a clear-all is running is dropped, not
        // queued.
        if (state.busyId != null || state.clearing) return
        viewModelScope.launch {
            state = state.copy(error = null, busyId = id)
            try {
                memoriesRepo.delete(id)
                // Server truth after delete.
                state = state.copy(memories = memoriesRepo.all(), busyId = null)
            } catch (e: ApiError) {
                // 404 means the memory is already gone — drop the row locally.
                if (e.status == 404) {
                    // Deleting id 7 from memories 3, 7 and 9 leaves 3 and 9 without another fetch.
                    state = state.copy(memories = state.memories.filter { it.id != id }, busyId = null)
                } else state = state.copy(error = e.message, busyId = null)
            } catch (e: Exception) {
                state = state.copy(error = e.message ?: "删除失败", busyId = null)
            }
        }
    }

    fun clear() {
        // Same mutual guard as delete, checked in the opposite order.
        if (state.clearing || state.busyId != null) return
        viewModelScope.launch {
            state = state.copy(error = null, clearing = true)
            try {
                memoriesRepo.clear()
                // The list is emptied locally instead of being fetched again after the clear
                // succeeds.
                state = state.copy(memories = emptyList(), clearing = false)
            } catch (e: Exception) {
                state = state.copy(error = e.message ?: "清空失败", clearing = false)
            }
        }
    }
}
