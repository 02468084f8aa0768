package sc.eidolon.nativeapp.model

/** A resettable conversation: its tier and whether it is in cool-down. */
data class ResettableCharacter(
    val id: String,
    val tier: String? = null,
    val cooling: Boolean = false,
)
