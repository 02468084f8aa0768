package sc.eidolon.nativeapp.model

/**
 * The outcome of a draw for a character's affinity: the trend, a tier
 * change, a cooldown and a thaw.
 */
data class AffinityChange(
    val up: Boolean? = null,
    val tierChanged: Boolean = false,
    val tier: String? = null,
    val cooldown: Boolean = false,
    val thawed: Boolean = false,
)
