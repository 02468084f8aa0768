/*
 * Character id, with optional tier, a cooling flag and an optional cooldownUntil instant.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

data class GiftCharacter(
    val id: String,
    val tier: String? = null,
    val cooling: Boolean = false,
    val cooldownUntil: Instant? = null,
)
