/*
 * Plain value holder pairing a starting string with a list of integer counts.
 */
package sc.eidolon.nativeapp.model

data class StatsHeatmap(val from: String, val counts: List<Int>)
