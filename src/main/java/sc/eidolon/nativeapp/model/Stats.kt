/*
 * Groups statistics sections; affinity and achievements are nullable but have no default, so
 * callers must pass null explicitly.
 */
package sc.eidolon.nativeapp.model

data class Stats(
    val daysKnown: Int,
    val visits: StatsVisits,
    val allHours: List<Int>,
    val heatmap: StatsHeatmap,
    val affinity: List<StatsTier>?,
    val achievements: StatsAchievements?,
    val range: StatsRange,
)
