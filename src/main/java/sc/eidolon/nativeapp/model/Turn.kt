package sc.eidolon.nativeapp.model

/**
 * One conversation turn: the user message and its reply, referenced by key.
 */
data class Turn(
    val confirmed: Boolean,
    val userKey: String,
    val replyKey: String,
)
