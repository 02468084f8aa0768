/*
 * Serializable reach-out record with an id, ja and zh text, segments and a creation time.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type and segments have defaults; id, ja, zh and created_at must be present for decoding to
 * succeed.
 */
@Serializable
data class ReachOutDto(
    val type: String = "reach_out",
    val id: Int,
    val ja: String,
    val zh: String,
    val segments: List<SegmentDto> = emptyList(),
    @SerialName("created_at") val createdAt: String,
)
