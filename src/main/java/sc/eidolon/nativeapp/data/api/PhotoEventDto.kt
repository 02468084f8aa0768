package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/**
 * Photo event carrying the photo id; [status] defaults to "pending" and is
 * left out of the encoded output while it keeps that default.
 */
@Serializable
data class PhotoEventDto(
    val id: String,
    val status: String = "pending",
)
