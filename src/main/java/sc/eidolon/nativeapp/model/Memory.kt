/*
 * Holds one stored memory's text, optional source character, creation time and superseded flag.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/**
 * Callers must supply id, text and createdAt; superseded defaults to false.
 */
data class Memory(
    val id: Int,
    val text: String,
    val sourceCharacterId: String? = null,
    val sourceCharacterName: String? = null,
    val createdAt: Instant,
    val superseded: Boolean = false,
)
