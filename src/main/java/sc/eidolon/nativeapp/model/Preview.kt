/*
 * Sealed set of four preview cases, so a when over Preview needs no else branch.
 */
package sc.eidolon.nativeapp.model

sealed interface Preview {
    data object None : Preview
    data class You(val text: String) : Preview
    data class Her(val text: String, val photo: Boolean, val reachOut: Boolean) : Preview
    data class Event(val kind: EventKind, val giftName: String?) : Preview
}
