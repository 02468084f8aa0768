package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stand: its default outfit and an optional URL to fetch its outfits from. */
@Serializable
data class StandDto(
    @SerialName("default_outfit") val defaultOutfit: OutfitDto,
    @SerialName("outfits_url") val outfitsUrl: String? = null,
)
