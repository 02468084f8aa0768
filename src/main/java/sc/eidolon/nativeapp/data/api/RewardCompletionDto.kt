/*
 * Serializable record of one completed character; reset cards default to zero when the JSON omits
 * them.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RewardCompletionDto(
    @SerialName("character_id") val characterId: String,
    @SerialName("reset_cards") val resetCards: Int = 0,
)
