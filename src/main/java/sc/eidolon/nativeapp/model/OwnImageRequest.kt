package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for generating an image with the user's own provider key.
 * Defaults target NovelAI.
 */
@Serializable
data class OwnImageRequest(
    @SerialName("api_format") val apiFormat: String = "novelai",
    @SerialName("base_url") val baseUrl: String = "https://image.novelai.net",
    @SerialName("api_key") val apiKey: String,
    val model: String = "nai-diffusion-5-curated",
)
