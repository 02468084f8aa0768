/*
 * Result of a reset, defaulting to empty lists and zero for absent fields.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResetResultDto(
    @SerialName("brought_back") val broughtBack: List<String> = emptyList(),
    @SerialName("reset_cards") val resetCards: Int = 0,
)
