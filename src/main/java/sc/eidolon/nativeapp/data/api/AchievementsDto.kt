/*
 * Serializable pair of counts, stages and complete, each defaulting to zero when absent.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AchievementsDto(
    val stages: Int = 0,
    val complete: Int = 0,
)
