/*
 * Pairs two required string fields; neither has a default, so both must be supplied.
 */
package sc.eidolon.nativeapp.model

data class Segment(
    val ja: String,
    val zh: String,
)
