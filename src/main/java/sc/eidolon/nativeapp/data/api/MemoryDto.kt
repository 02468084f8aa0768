package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `id`, `text` and `created_at` have no defaults, so a response missing any of them fails
 * decoding.
 */
@Serializable
data class MemoryDto(
    val id: Int,
    val text: String,
    @SerialName("source_character_id") val sourceCharacterId: String? = null,
    @SerialName("source_character_name") val sourceCharacterName: String? = null,
    @SerialName("created_at") val createdAt: String,
    // Defaulting to `false` keeps responses that omit the field
    // decoding cleanly.
    val superseded: Boolean = false,
)
