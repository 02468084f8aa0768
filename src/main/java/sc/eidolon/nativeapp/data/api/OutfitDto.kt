/*
 * Serializable outfit record; a thumbnail missing from the input decodes as null.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OutfitDto(
    val id: String,
    val url: String,
    val thumbnail: String? = null,
)
