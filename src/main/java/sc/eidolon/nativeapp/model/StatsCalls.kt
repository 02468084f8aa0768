/*
 * Stores a count with a seconds value kept as Double, so fractional durations fit.
 */
package sc.eidolon.nativeapp.model

data class StatsCalls(
    val count: Int,
    val seconds: Double,
)
