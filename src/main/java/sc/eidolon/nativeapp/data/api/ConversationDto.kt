/*
 * Holds one conversation decoded by kotlinx.serialization from snake_case JSON keys.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent title, last_message or ended keys decode to null, null and false.
 */
@Serializable
data class ConversationDto(
    val id: String,
    @SerialName("character_id") val characterId: String,
    @SerialName("created_at") val createdAt: String,
    val title: String? = null,
    @SerialName("last_message") val lastMessage: LastMessageDto? = null,
    val ended: Boolean = false,
)
