/*
 * Call events form a sealed type, so an exhaustive `when` over CallEvent must handle text deltas
 * per segment and language, user text, emotions, the call ending with optional cooldown, and
 * errors.
 */
package sc.eidolon.nativeapp.data.api

import java.time.Instant

sealed interface CallEvent {
    data class Delta(val segment: Int, val lang: String, val text: String) : CallEvent
    /**
     * reply defaults to null, so a User event can be built from text alone.
     */
    data class User(val text: String, val reply: Int? = null) : CallEvent
    data class Emotion(val emotion: String, val nod: String?) : CallEvent
    /// cooldownUntil — момент, до которого следующий звонок недоступен;
    /// может отсутствовать (null).
    data class Ended(
        val reason: String,
        val message: String,
        val cooldownUntil: Instant? = null,
    ) : CallEvent
    data class Error(val message: String) : CallEvent
}
