/*
 * Serializable outfit list read from key idol_id; missing keys default to a null id and empty
 * cards.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutfitListDto(
    @SerialName("idol_id")
    val idolId: Int? = null,
    val cards: List<OutfitCardDto> = emptyList(),
)
