package sc.eidolon.nativeapp.data.repo

import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.model.Character

/**
 * Keeps the last fetch in memory and hands it back synchronously; the next [all] call is what
 * actually goes out again.
 */
class CharacterRepository(private val api: EidolonApi) {

    /**
     * Volatile so cached() on any thread sees the latest list; it stays empty until all() first
     * succeeds.
     */
    @Volatile private var cache: List<Character> = emptyList()

    suspend fun all(): List<Character> {
        val fresh = api.characters()
        cache = fresh
        return fresh
    }

    /** The cached character with this id, or null if the cache holds none. */
    fun cached(id: String): Character? = cache.firstOrNull { it.id == id }
}
