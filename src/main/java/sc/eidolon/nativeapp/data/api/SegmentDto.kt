/*
 * Serializable pair of ja and zh strings; both keys must be present to decode.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SegmentDto(
    val ja: String,
    val zh: String,
)
