/*
 * Serializable card: id is required; missing name and type decode as empty strings, missing
 * everyday and stage outfits as null.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OutfitCardDto(
    val id: String,
    val name: String = "",
    val type: String = "",
    val everyday: OutfitDto? = null,
    val stage: OutfitDto? = null,
)
