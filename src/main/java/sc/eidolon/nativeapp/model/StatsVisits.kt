/*
 * Holds two visit counts, the current value and the longest one.
 */
package sc.eidolon.nativeapp.model

data class StatsVisits(val current: Int, val longest: Int)
