package sc.eidolon.nativeapp.model

/** What a conversation reset did: who was brought back and the reset card count. */
data class ResetOutcome(
    val broughtBack: List<String>,
    val resetCards: Int,
)
