/*
 * Loads the server's sign-in providers as soon as it is created, and offers a name-based dev
 * sign-in through the session controller. The fields are Compose state read by the screen. Loading
 * starts true and turns false once the provider fetch ends, whether it succeeded or failed.
 */
package sc.eidolon.nativeapp.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.api.AuthProvidersDto
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.session.SessionController

class LoginViewModel(
    private val session: SessionController,
    private val api: EidolonApi,
) : ViewModel() {
    var providers by mutableStateOf<AuthProvidersDto?>(null)
    var loading by mutableStateOf(true)
    var name by mutableStateOf("")
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    init {
        viewModelScope.launch {
            // runCatching turns a failed fetch into an error message instead of failing the
            // coroutine, and providers then stays null.
            runCatching { api.providers() }.onSuccess { providers = it }.onFailure { error = it.message ?: "拿不到登录方式" }
            loading = false
        }
    }

    /** Dev sign-in by name. */
    fun signIn() {
        // Ignores taps while a sign-in is in flight or while the name is blank.
        if (busy || name.isBlank()) return
        viewModelScope.launch {
            busy = true
            error = null
            session.signInDev(name).onFailure { error = it.message ?: "登录失败" }
            busy = false
        }
    }
}
