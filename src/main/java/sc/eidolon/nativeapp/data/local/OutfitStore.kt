package sc.eidolon.nativeapp.data.local

/**
 * Persists the outfit selection, scoped to the active server's key namespace.
 *
 * One outfit per `(server, user, character)`. Without a namespace nothing is
 * read or written.
 */
class OutfitStore(
    private val prefs: PreferencesStore,
    private val serverState: ServerState,
) {
    /**
     * Returns null when no server is active, even if an outfit was saved earlier.
     */
    suspend fun load(userId: String?, characterId: String?): String? {
        val namespace = serverState.keyNamespace ?: return null
        return prefs.outfit(namespace, userId ?: return null, characterId ?: return null)
    }

    /**
     * Silently does nothing without an active server namespace; a null outfitId is passed through
     * unchanged.
     */
    suspend fun save(userId: String?, characterId: String?, outfitId: String?) {
        val namespace = serverState.keyNamespace ?: return
        prefs.setOutfit(namespace, userId ?: return, characterId ?: return, outfitId)
    }
}
