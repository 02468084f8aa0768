package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The chat LLM the user brings: like [OwnMemoryLlmRequest], plus a reasoning effort of its own
 * for calls.
 */
@Serializable
data class OwnLlmRequest(
    @SerialName("base_url") val baseUrl: String,
    @SerialName("api_key") val apiKey: String,
    val model: String,
    val protocol: String = "chat-completions",
    @SerialName("reasoning_effort") val reasoningEffort: String? = null,
    @SerialName("call_reasoning_effort") val callReasoningEffort: String? = null,
    @SerialName("extra_body") val extraBody: JsonObject? = null,
)
