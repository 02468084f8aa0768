/*
 * Holds stages and complete as plain integers; nothing checks one against the other.
 */
package sc.eidolon.nativeapp.model

data class StatsAchievements(
    val stages: Int,
    val complete: Int,
)
