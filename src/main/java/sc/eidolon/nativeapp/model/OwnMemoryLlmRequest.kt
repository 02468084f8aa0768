/*
 * Serializable settings for a language model endpoint, with snake_case JSON keys for base URL,
 * key, reasoning effort and extra body.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Fields left at their defaults are omitted on encoding unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class OwnMemoryLlmRequest(
    @SerialName("base_url") val baseUrl: String,
    @SerialName("api_key") val apiKey: String,
    val model: String,
    val protocol: String = "chat-completions",
    @SerialName("reasoning_effort") val reasoningEffort: String? = null,
    @SerialName("extra_body") val extraBody: JsonObject? = null,
)
