package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for listing LLM models. protocol defaults to "chat-completions"
 * when omitted.
 */
@Serializable
data class LlmModelsRequest(
    val protocol: String = "chat-completions",
    @SerialName("base_url") val baseUrl: String,
    @SerialName("api_key") val apiKey: String,
)
