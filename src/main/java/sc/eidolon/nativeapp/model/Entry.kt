/*
 * Models timeline entries as a sealed set of three variants, so a `when` over an Entry can be
 * exhaustive without an else branch.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

/** Each variant carries a [key]. */
sealed interface Entry {
    val key: String
    /**
     * Every variant also exposes a timestamp through this shared property.
     */
    val at: Instant

    data class User(override val key: String, val text: String, override val at: Instant) : Entry

    /**
     * Beyond segments and the pending flag, the affinity, photo and photo-limit fields default to
     * null and reachOut defaults to false.
     */
    data class Character(
        override val key: String,
        val segments: List<Segment>,
        val pending: Boolean,
        override val at: Instant,
        val affinity: AffinityChange? = null,
        val photo: Photo? = null,
        val photosUsedUp: Instant? = null,
        val reachOut: Boolean = false,
    ) : Entry

    /**
     * Gift name, gift id and affinity default to null when not supplied.
     */
    data class Event(
        override val key: String,
        val kind: EventKind,
        override val at: Instant,
        val giftName: String? = null,
        val giftId: String? = null,
        val affinity: AffinityChange? = null,
    ) : Entry
}
