/*
 * Serializable body holding one character id, encoded under the JSON key character_id.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewConversationRequest(
    @SerialName("character_id") val characterId: String,
)
