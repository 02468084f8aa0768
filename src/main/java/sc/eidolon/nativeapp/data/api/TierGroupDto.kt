/*
 * Serializable group of character identifiers under a tier label.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TierGroupDto(
    val tier: String = "",
    val characters: List<String> = emptyList(),
)
