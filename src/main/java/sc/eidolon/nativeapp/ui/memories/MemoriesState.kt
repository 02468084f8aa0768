/*
 * Holds one immutable snapshot of the memories screen's data, load status, error text and
 * in-progress actions.
 */
package sc.eidolon.nativeapp.ui.memories

import sc.eidolon.nativeapp.model.Memory
import sc.eidolon.nativeapp.model.Character

/**
 * The defaults describe the initial state: still loading, empty collections, no error, nothing
 * busy or clearing.
 */
data class MemoriesState(
    val loading: Boolean = true,
    val memories: List<Memory> = emptyList(),
    val characters: Map<String, Character> = emptyMap(),
    val error: String? = null,
    val busyId: Int? = null,
    val clearing: Boolean = false,
)
