/*
 * Serializable record of one message, with its text variants, segments, affinity and photo.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, role and the created_at key are required; every other field takes its default when
 * absent.
 */
@Serializable
data class MessageDto(
    val id: Int,
    val role: String,
    val text: String? = null,
    val ja: String? = null,
    val zh: String? = null,
    @SerialName("created_at") val createdAt: String,
    val segments: List<SegmentDto> = emptyList(),
    val affinity: AffinityDto? = null,
    val photo: PhotoDto? = null,
)
