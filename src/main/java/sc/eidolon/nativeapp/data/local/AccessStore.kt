/*
 * Keeps two optional credential sets in memory as state flows and mirrors every change to
 * PreferencesStore. Both flows start null until load copies the persisted values in, so callers
 * should load before relying on current or currentBasic. Each save or clear writes storage first,
 * then updates the flow that observers collect.
 */
package sc.eidolon.nativeapp.data.local

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the optional access credentials and basic-auth credentials and
 * exposes them as hot [StateFlow]s, backed by [PreferencesStore].
 */
class AccessStore(private val prefs: PreferencesStore) {

    private val _credentials = MutableStateFlow<AccessCredentials?>(null)
    val credentials: StateFlow<AccessCredentials?> = _credentials.asStateFlow()

    private val _basic = MutableStateFlow<BasicAuthCredentials?>(null)
    val basic: StateFlow<BasicAuthCredentials?> = _basic.asStateFlow()

    /**
     * Overwrites whatever the flows hold, including values saved before load ran.
     */
    suspend fun load() {
        _credentials.value = prefs.accessCredentials()
        _basic.value = prefs.basicAuthCredentials()
    }

    suspend fun save(clientId: String, clientSecret: String) {
        // Trimming means " id " is both stored and emitted as "id"; saveBasic trims the same way.
        val creds = AccessCredentials(clientId.trim(), clientSecret.trim())
        prefs.setAccessCredentials(creds)
        _credentials.value = creds
    }

    suspend fun clear() {
        prefs.clearAccessCredentials()
        _credentials.value = null
    }

    suspend fun saveBasic(username: String, password: String) {
        val creds = BasicAuthCredentials(username.trim(), password.trim())
        prefs.setBasicAuthCredentials(creds)
        _basic.value = creds
    }

    suspend fun clearBasic() {
        prefs.clearBasicAuthCredentials()
        _basic.value = null
    }

    fun current(): AccessCredentials? = _credentials.value
    fun currentBasic(): BasicAuthCredentials? = _basic.value
}
