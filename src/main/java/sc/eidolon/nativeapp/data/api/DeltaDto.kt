/*
 * Carries serializable text paired with an integer segment and a language string.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeltaDto(
    val segment: Int,
    val lang: String,
    val text: String,
)
