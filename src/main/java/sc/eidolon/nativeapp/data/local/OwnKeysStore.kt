package sc.eidolon.nativeapp.data.local

import sc.eidolon.nativeapp.model.OwnKeysRequest

/**
 * The user's own service keys, kept per (server, user) through [PreferencesStore].
 * Without an active server nothing is read, and saving fails.
 */
class OwnKeysStore(
    private val prefs: PreferencesStore,
    private val serverState: ServerState,
) {
    suspend fun load(userId: String): OwnKeysRequest? {
        val namespace = serverState.keyNamespace ?: return null
        return prefs.ownKeys(namespace, userId)
    }

    suspend fun save(userId: String, keys: OwnKeysRequest) {
        val namespace = serverState.keyNamespace ?: error("没有设置服务器地址")
        prefs.setOwnKeys(namespace, userId, keys)
    }

    suspend fun clear(userId: String) {
        val namespace = serverState.keyNamespace ?: return
        prefs.clearOwnKeys(namespace, userId)
    }
}
