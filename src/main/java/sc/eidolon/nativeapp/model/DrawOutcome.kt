/*
 * Result of a draw: the drawn items, the draw count and an optional reward.
 */
package sc.eidolon.nativeapp.model

data class DrawOutcome(
    val drawn: List<DrawItem>,
    val draws: Int,
    val rewarded: Reward? = null,
)
