package sc.eidolon.nativeapp.data.local

/** The saved server address; null means no server has been chosen yet. */
class ServerStore(private val prefs: PreferencesStore) {
    suspend fun current(): String? = prefs.serverUrl()

    suspend fun save(url: String) = prefs.setServerUrl(url)
}
