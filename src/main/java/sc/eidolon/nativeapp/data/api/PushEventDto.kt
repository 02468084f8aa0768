/*
 * Serializable event record linking a character and a conversation to a title and body.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any missing key decodes to that default.
 */
@Serializable
data class PushEventDto(
    val type: String = "reach_out",
    @SerialName("character_id") val characterId: String = "",
    @SerialName("conversation_id") val conversationId: String = "",
    val title: String = "",
    val body: String = "",
)
