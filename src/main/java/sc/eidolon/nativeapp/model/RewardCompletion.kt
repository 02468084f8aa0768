/*
 * Links a required character id to its integer count of reset cards.
 */
package sc.eidolon.nativeapp.model

data class RewardCompletion(
    val characterId: String,
    val resetCards: Int,
)
