package sc.eidolon.nativeapp.ui.chat

import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.ConversationLog

/** A past conversation with its log attached. */
data class PastConversation(
    val conversation: Conversation,
    val log: ConversationLog,
    /** Whether this conversation has ended. */
    val ended: Boolean,
)
