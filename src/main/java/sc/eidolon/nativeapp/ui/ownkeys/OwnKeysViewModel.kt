/*
 * Holds the editing state for a user's own service keys (chat LLM, memory LLM, speech synthesis
 * and speech recognition) and writes changes through a local store keyed by account. Loading runs
 * at creation and can be repeated. Each save fills a blank key from the stored one, validates the
 * input with OwnKeysRules, checks it against the API, then persists the result and updates state.
 * Saves and deletes share a busy flag, so only one runs at a time. Every persist re-queries the
 * exemption for the configured services.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.local.OwnKeysStore
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules
import sc.eidolon.nativeapp.model.OwnLlmRequest
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest
import sc.eidolon.nativeapp.model.OwnSttRequest
import sc.eidolon.nativeapp.model.OwnTtsRequest

class OwnKeysViewModel(
    private val accountId: String,
    private val store: OwnKeysStore,
    private val api: EidolonApi,
) : ViewModel() {
    /**
     * Each change replaces the whole object through copy, so readers see one consistent snapshot;
     * only this class can write it.
     */
    var state by mutableStateOf(OwnKeysState())
        private set
    /**
     * Kept so a new exemption refresh can cancel the one still running.
     */
    private var exemptionJob: Job? = null

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            state = state.copy(loading = true, error = null)
            // A failed read is treated like having no stored keys, giving an empty OwnKeysRequest
            // instead of an error.
            val stored = runCatching { store.load(accountId) }.getOrNull()
            state = state.copy(loading = false, keys = stored ?: OwnKeysRequest())
            refreshExemption()
        }
    }

    fun edit(section: OwnKeySection) {
        // Ignored while a save or delete runs, so the open section can't change under it.
        if (state.busy) return
        state = state.copy(editing = section, error = null, notice = null)
    }

    fun cancelEdit() {
        if (state.busy) return
        state = state.copy(editing = null, error = null)
    }

    fun saveLlm(input: OwnLlmRequest) = launchSave {
        // A blank key keeps the one already stored for this section.
        val key = input.apiKey.ifBlank { state.keys.llm?.apiKey.orEmpty() }
        val request = input.copy(apiKey = key)
        // error throws, so an invalid request stops here; launchSave shows the message and leaves
        // the editor open.
        OwnKeysRules.validateLlm(request)?.let { error(it) }
        val check = api.checkLlm(request)
        // Values returned by the check replace the entered ones; a null field keeps what the user
        // typed.
        val saved = request.copy(
            baseUrl = check.baseUrl ?: request.baseUrl,
            model = check.model ?: request.model,
        )
        persist(state.keys.copy(llm = saved))
        "已保存对话 LLM"
    }

    fun saveMemoryLlm(input: OwnMemoryLlmRequest) = launchSave {
        // The memory model can only be saved once a chat LLM is stored.
        if (state.keys.llm == null) error("先填写对话 LLM")
        val key = input.apiKey.ifBlank { state.keys.memoryLlm?.apiKey.orEmpty() }
        val request = input.copy(apiKey = key)
        OwnKeysRules.validateMemoryLlm(request)?.let { error(it) }
        val check = api.checkMemoryLlm(request)
        val saved = request.copy(
            baseUrl = check.baseUrl ?: request.baseUrl,
            model = check.model ?: request.model,
        )
        persist(state.keys.copy(memoryLlm = saved))
        "已保存后台模型"
    }

    fun saveTts(input: OwnTtsRequest) = launchSave {
        val key = input.apiKey.ifBlank { state.keys.tts?.apiKey.orEmpty() }
        val request = input.copy(apiKey = key)
        OwnKeysRules.validateTts(request)?.let { error(it) }
        // Only the success of this call matters, because its result is not kept.
        api.checkTts(request)
        persist(state.keys.copy(tts = request))
        "已保存语音合成"
    }

    fun saveStt(input: OwnSttRequest) = launchSave {
        val key = input.apiKey.ifBlank { state.keys.stt?.apiKey.orEmpty() }
        val request = input.copy(apiKey = key)
        OwnKeysRules.validateStt(request)?.let { error(it) }
        val check = api.checkStt(request)
        val saved = request.copy(region = check.region ?: request.region)
        persist(state.keys.copy(stt = saved))
        "已保存语音识别"
    }

    fun delete(section: OwnKeySection) {
        if (state.busy) return
        viewModelScope.launch {
            state = state.copy(busy = true, error = null, notice = null)
            try {
                val next = when (section) {
                    OwnKeySection.Llm -> OwnKeysRules.deleteLlm(state.keys)
                    OwnKeySection.MemoryLlm -> state.keys.copy(memoryLlm = null)
                    OwnKeySection.Tts -> state.keys.copy(tts = null)
                    OwnKeySection.Stt -> state.keys.copy(stt = null)
                }
                persist(next)
                state = state.copy(notice = "已删除")
            } catch (e: Exception) {
                state = state.copy(error = e.message ?: "删除失败")
            } finally {
                state = state.copy(busy = false)
            }
        }
    }

    private fun launchSave(action: suspend () -> String) {
        // A second save started while one runs is dropped, not queued.
        if (state.busy) return
        viewModelScope.launch {
            state = state.copy(busy = true, error = null, notice = null)
            try {
                val notice = action()
                // The editor closes only on success; after a failure editing stays set, so the
                // form remains open for a retry.
                state = state.copy(editing = null, notice = notice)
            } catch (e: Exception) {
                state = state.copy(error = e.message ?: "保存失败")
            } finally {
                state = state.copy(busy = false)
            }
        }
    }

    private suspend fun persist(next: OwnKeysRequest) {
        // Checked before writing, so nothing is stored for a blank account. State is updated only
        // after the store write, so it reflects only what was saved.
        if (accountId.isBlank()) error("还没有登录")
        store.save(accountId, next)
        state = state.copy(keys = next)
        refreshExemption()
    }

    private fun refreshExemption() {
        // The memory LLM is not part of this list. Example: with llm and stt set and tts null, the
        // query sent is "llm,stt".
        val services = buildList {
            if (state.keys.llm != null) add("llm")
            if (state.keys.tts != null) add("tts")
            if (state.keys.stt != null) add("stt")
        }
        // A newer refresh cancels the older one, so an answer can't land out of order.
        exemptionJob?.cancel()
        if (services.isEmpty()) {
            state = state.copy(exemption = null)
            return
        }
        exemptionJob = viewModelScope.launch {
            // A failure is ignored and leaves the previous exemption in place.
            runCatching { api.exemption(services.joinToString(",")) }
                .onSuccess { state = state.copy(exemption = it) }
        }
    }

    /**
     * Throws IllegalArgumentException, which the catch blocks in launchSave and delete turn into
     * the error text shown to the user.
     */
    private fun error(message: String): Nothing = throw IllegalArgumentException(message)
}
