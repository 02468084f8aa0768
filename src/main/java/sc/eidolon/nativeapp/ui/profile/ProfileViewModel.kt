/*
 * Holds ProfileState as Compose state and replaces it only through copy. load runs on creation to
 * fetch the profile, and save sends a ProfileRequest and keeps the returned profile.
 */
package sc.eidolon.nativeapp.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.api.ProfileRequest

class ProfileViewModel(
    private val api: EidolonApi,
) : ViewModel() {
    /**
     * Only this class assigns it, and each new copy lets Compose readers recompose.
     */
    var state by mutableStateOf(ProfileState())
        private set

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clears an old error but keeps any profile already shown while the reload runs.
            state = state.copy(loading = true, error = null)
            try {
                // Fetched first, so state is read after the wait: a save meanwhile keeps its busy
                // flag and notice.
                val profile = api.profile()
                state = state.copy(loading = false, profile = profile)
            } catch (exception: Exception) {
                // Falls back to a fixed message when the exception carries none.
                state = state.copy(loading = false, error = exception.message ?: "档案没能读取")
            }
        }
    }

    fun save(request: ProfileRequest) {
        // Ignores a second save while one is running; busy is set before launching, so it takes
        // effect at once.
        if (state.busy) return
        state = state.copy(busy = true, error = null, notice = null)
        viewModelScope.launch {
            try {
                val saved = api.saveProfile(request)
                // Shows what the server returned rather than the request that was sent.
                state = state.copy(profile = saved, busy = false, notice = "已保存")
            } catch (exception: Exception) {
                state = state.copy(busy = false, error = exception.message ?: "档案没能保存")
            }
        }
    }
}
