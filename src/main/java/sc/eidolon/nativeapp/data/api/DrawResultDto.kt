/*
 * Serializable draw result; when a JSON field is absent, decoding fills an empty list, zero or
 * null.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DrawResultDto(
    val drawn: List<DrawnDto> = emptyList(),
    val draws: Int = 0,
    val rewarded: RewardedDto? = null,
)
