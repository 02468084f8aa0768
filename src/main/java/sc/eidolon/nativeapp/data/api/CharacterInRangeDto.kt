/*
 * Carries one character's stats from snake_case JSON; missing turns, days known or call seconds
 * decode as zero.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CharacterInRangeDto(
    @SerialName("character_id") val characterId: String,
    val turns: Int = 0,
    @SerialName("days_known") val daysKnown: Int = 0,
    @SerialName("call_seconds") val callSeconds: Double = 0.0,
)
