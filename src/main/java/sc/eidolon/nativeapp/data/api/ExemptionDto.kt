/*
 * Holds two serializable flags, turns and calls, each false when missing from input.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExemptionDto(
    val turns: Boolean = false,
    val calls: Boolean = false,
)
