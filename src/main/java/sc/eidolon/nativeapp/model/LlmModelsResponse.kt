/*
 * Holds a list of model names; when the field is missing during decoding, the list defaults to
 * empty.
 */
package sc.eidolon.nativeapp.model

import kotlinx.serialization.Serializable

@Serializable
data class LlmModelsResponse(val models: List<String> = emptyList())
