package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `last_message` decodes to null when absent, and `created_at` stays an unparsed string.
 */
@Serializable
data class LatestConversationDto(
    @SerialName("character_id") val characterId: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_message") val lastMessage: LastMessageDto? = null,
    // `unseen_reach_out` — unseen badge state; defaults to `false` when
    // the response omits the field.
    @SerialName("unseen_reach_out") val unseenReachOut: Boolean = false,
)
