/*
 * Pairs a character with one conversation, its creation time, an optional last-message preview and
 * a reach-out flag.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/**
 * Without explicit values, lastMessage is null and unseenReachOut is false.
 */
data class LatestConversation(
    val characterId: String,
    val conversationId: String,
    val createdAt: Instant,
    val lastMessage: LastPreview? = null,
    val unseenReachOut: Boolean = false,
)
