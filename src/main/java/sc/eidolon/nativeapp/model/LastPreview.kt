package sc.eidolon.nativeapp.model

import java.time.Instant

/** Preview of a conversation's last message. */
data class LastPreview(
    val at: Instant,
    val role: String? = null,
    val text: String? = null,
    val ja: String? = null,
    val zh: String? = null,
    val photo: Boolean = false,
    val reachOut: Boolean = false,
    val eventKind: EventKind? = null,
    val giftName: String? = null,
)
