/*
 * Models each conversation-log change as a data class or object; the cases with data carry text,
 * instants, photo ids or recorded entries, while Error and Interrupted carry nothing.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/**
 * Everything that can happen to the conversation log, as one closed
 * set of cases.
 */
sealed interface LogAction {
    data class Loaded(val recorded: List<Recorded>) : LogAction
    data class Submitted(val text: String, val at: Instant) : LogAction
    data class UserSaid(val text: String, val at: Instant) : LogAction
    data class Delta(val segment: Int, val lang: Lang, val text: String) : LogAction
    /**
     * ended defaults to null, so a Done can carry a finished message without any conversation
     * event.
     */
    data class Done(
        val message: Recorded.CharacterMessage,
        val ended: Recorded.ConversationEvent? = null
    ) : LogAction
    data object Error : LogAction
    data object Interrupted : LogAction
    data class PhotosUsedUp(val retryAt: Instant) : LogAction
    data class Photo(val id: String) : LogAction
    data class EventRecorded(val event: Recorded.ConversationEvent) : LogAction
}
