package sc.eidolon.nativeapp.push

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sc.eidolon.nativeapp.data.local.PreferencesStore
import sc.eidolon.nativeapp.session.SessionController
import sc.eidolon.nativeapp.session.SessionState

/**
 * Owns the push preference and keeps [PushService] in sync with it and the
 * sign-in state: the service runs only while the user has opted in AND is
 * signed in.
 */
class PushController(
    context: Context,
    private val session: SessionController,
    private val preferences: PreferencesStore,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Starts false, so any sync that runs before the stored preference loads stops the service.
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    init {
        scope.launch {
            _enabled.value = preferences.pushEnabled()
            syncService()
        }
        scope.launch {
            session.state.collect { syncService() }
        }
    }

    /** Flip the opt-in, persist it and resync the service. */
    fun setEnabled(on: Boolean) {
        // Set before launching so that [enabled] and any concurrent sync see the new value at
        // once.
        _enabled.value = on
        scope.launch {
            preferences.setPushEnabled(on)
            syncService()
        }
    }

    private fun syncService() {
        // Reads both current values, so whichever caller runs last leaves the service in the right
        // state.
        if (_enabled.value && session.state.value is SessionState.SignedIn) {
            PushService.start(appContext)
        } else {
            PushService.stop(appContext)
        }
    }
}
