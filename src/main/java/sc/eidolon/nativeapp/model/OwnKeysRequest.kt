/*
 * Groups five optional service request settings into one kotlinx-serializable payload, each
 * defaulting to null.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only memoryLlm is renamed when serialized, to memory_llm.
 */
@Serializable
data class OwnKeysRequest(
    val llm: OwnLlmRequest? = null,
    @SerialName("memory_llm") val memoryLlm: OwnMemoryLlmRequest? = null,
    val tts: OwnTtsRequest? = null,
    val stt: OwnSttRequest? = null,
    val image: OwnImageRequest? = null,
)
