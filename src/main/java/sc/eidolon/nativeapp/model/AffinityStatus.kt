package sc.eidolon.nativeapp.model

import java.time.Instant

/** A character's current feelings toward you. */
data class AffinityStatus(
    val tier: String? = null,
    val cooldownUntil: Instant? = null,
)
