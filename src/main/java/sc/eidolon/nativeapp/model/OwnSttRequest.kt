/*
 * Serializable speech-to-text settings: an api_key, a provider defaulting to soniox, and an
 * optional region.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnSttRequest(
    @SerialName("api_key") val apiKey: String,
    val provider: String = "soniox",
    val region: String? = null,
)
