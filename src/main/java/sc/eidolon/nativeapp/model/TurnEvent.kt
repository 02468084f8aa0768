package sc.eidolon.nativeapp.model

import java.time.Instant

/** One event emitted by the streaming chat response. */
sealed interface TurnEvent {
    /** The user's message text. */
    data class User(val text: String) : TurnEvent

    /** A photo with the given id is starting. */
    data class PhotoStart(val id: String) : TurnEvent

    /** A piece of text for one segment in one language. */
    data class Delta(val segment: Int, val lang: Lang, val text: String) : TurnEvent

    /** The turn finished. */
    data class Done(
        val message: Recorded.CharacterMessage,
        val ended: Recorded.ConversationEvent? = null,
        val affinity: AffinityStatus? = null,
        val rewarded: Reward? = null,
    ) : TurnEvent

    /** No photos left until [retryAt]. */
    data class PhotosUsedUp(val retryAt: Instant) : TurnEvent

    /**
     * The turn failed and [message] says why. Unlike [Done], it carries no recorded character
     * message.
     */
    data class Error(val message: String) : TurnEvent
}
