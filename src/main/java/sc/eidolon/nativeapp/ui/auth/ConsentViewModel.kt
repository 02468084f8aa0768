/*
 * Keeps the consent form's two checkboxes, a busy flag and an error as Compose state, and sends
 * consent through the session controller only when both boxes are ticked.
 */
package sc.eidolon.nativeapp.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.session.SessionController

/** Consent submission for a signed-in, not-yet-consented user. */
class ConsentViewModel(private val session: SessionController) : ViewModel() {
    var agree by mutableStateOf(false)
    var atLeast13 by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    fun submit() {
        // Ignores taps while a request is in flight or before both boxes are ticked.
        if (busy || !agree || !atLeast13) return
        viewModelScope.launch {
            busy = true
            error = null
            session.consent().onFailure { error = it.message ?: "提交失败" }
            busy = false
        }
    }
}
