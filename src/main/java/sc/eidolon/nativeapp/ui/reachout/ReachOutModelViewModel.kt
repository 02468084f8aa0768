/*
 * Drives the reach-out model screen through one observable state, replacing it with modified
 * copies as API calls run. Loading starts at construction. Save and delete write through the API,
 * then re-fetch the model so the shown info matches what the API now returns. A busy flag blocks
 * overlapping writes, and any exception becomes an error message, with fallback text when it has
 * none.
 */
package sc.eidolon.nativeapp.ui.reachout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest

class ReachOutModelViewModel(private val api: EidolonApi) : ViewModel() {
    /**
     * This is Compose state, so readers recompose on each replacement. Only this class can assign
     * it.
     */
    var state by mutableStateOf(ReachOutModelState())
        private set

    // Runs the block in the view model scope; on failure the state is replaced with the one built from the error message.
    private fun launch(onFailure: (String?) -> ReachOutModelState, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // The failure builder reads the state current at the time of the throw, so fields
                // set earlier in the block stay set.
                state = onFailure(e.message)
            }
        }
    }

    init {
        // Starts the first fetch on creation, which matches loading's default of true.
        load()
    }

    fun load() = launch({ state.copy(loading = false, error = it ?: "读取失败") }) {
        state = state.copy(loading = true, error = null)
        val info = api.reachOutModel()
        // An unconfigured model opens straight into edit mode: configured=false gives
        // editing=true.
        state = state.copy(loading = false, info = info, editing = !info.configured)
    }

    fun edit() {
        state = state.copy(editing = true, error = null, notice = null)
    }

    fun cancel() {
        state = state.copy(editing = false, error = null)
    }

    fun save(request: OwnMemoryLlmRequest) {
        // Ignores repeat calls while a write is in flight. Busy is set before launching, so a
        // second call made right away also returns here.
        if (state.busy) return
        state = state.copy(busy = true, error = null, notice = null)
        launch({ state.copy(busy = false, error = it ?: "保存失败") }) {
            api.saveReachOutModel(request)
            // Re-reads after the write instead of reusing the request, so info reflects the stored
            // result.
            val info = api.reachOutModel()
            state = state.copy(info = info, editing = false, busy = false, notice = "已保存")
        }
    }

    fun delete() {
        if (state.busy) return
        state = state.copy(busy = true, error = null, notice = null)
        // This follows the same flow as save. A failure in the delete or the follow-up read clears
        // busy and leaves info unchanged.
        launch({ state.copy(busy = false, error = it ?: "删除失败") }) {
            api.deleteReachOutModel()
            val info = api.reachOutModel()
            state = state.copy(info = info, editing = false, busy = false, notice = "已删除")
        }
    }
}
