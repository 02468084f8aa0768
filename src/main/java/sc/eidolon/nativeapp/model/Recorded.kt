/*
 * Defines each history entry as one of four variants, so a when over Recorded can be exhaustive
 * without an else branch; every variant carries an Int id and an Instant.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/** A recorded conversation item: user and character messages, reach-outs and events. */
sealed interface Recorded {
    data class UserMessage(
        val id: Int,
        val text: String,
        val at: Instant,
    ) : Recorded

    /**
     * Only this variant and ConversationEvent can carry an affinity change, which defaults to
     * null.
     */
    data class CharacterMessage(
        val id: Int,
        val ja: String,
        val zh: String,
        val segments: List<Segment>,
        val at: Instant,
        val affinity: AffinityChange? = null,
        val photo: Photo? = null,
    ) : Recorded

    data class ReachOut(
        val id: Int,
        val ja: String,
        val zh: String,
        val segments: List<Segment>,
        val at: Instant,
    ) : Recorded

    data class ConversationEvent(
        val id: Int,
        val kind: EventKind,
        val at: Instant,
        val giftName: String? = null,
        val giftId: String? = null,
        val affinity: AffinityChange? = null,
    ) : Recorded
}
