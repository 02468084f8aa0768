/*
 * Serializable request body that sends an API key as api_key and an optional model.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnTtsRequest(
    @SerialName("api_key") val apiKey: String,
    val model: String? = null,
)
