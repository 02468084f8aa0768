/*
 * Serializable pair of an achievements list and a CompleteDto; missing fields decode to an empty
 * list and a default CompleteDto.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HerAchievementsDto(
    val achievements: List<AchievementDto> = emptyList(),
    val complete: CompleteDto = CompleteDto(),
)
