/*
 * Failure text, plus a flag defaulting to false and an optional until instant.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

data class Failure(
    val text: String,
    val toOwnKeys: Boolean = false,
    val until: Instant? = null,
)
