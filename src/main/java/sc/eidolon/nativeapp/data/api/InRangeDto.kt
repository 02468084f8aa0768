package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sommen en ritmeprofiel over een gekozen [span]; elk veld heeft een standaardwaarde.
 */
@Serializable
data class InRangeDto(
    /** Gekozen periode; standaard `all`. */
    val span: String = "all",
    /** Beurten in het venster. */
    val turns: Int = 0,
    /** Beurten per uur. */
    @SerialName("by_hour") val byHour: List<Int> = emptyList(),
    /** Personages in het venster. */
    val characters: List<CharacterInRangeDto> = emptyList(),
    /** Modelgebruik. */
    val calls: CallsDto = CallsDto(),
    val gifts: GiftsDto? = null,
)
