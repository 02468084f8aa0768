/*
 * Serializable record pairing a character id, read from JSON key character_id, with a given count
 * that defaults to zero.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GiftMostDto(
    @SerialName("character_id") val characterId: String,
    val given: Int = 0,
)
