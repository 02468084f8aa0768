/*
 * Serializable photo record with an id, a status and an optional reason.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/**
 * A missing reason decodes as null.
 */
@Serializable
data class PhotoDto(
    val id: String,
    val status: String,
    val reason: String? = null,
)
