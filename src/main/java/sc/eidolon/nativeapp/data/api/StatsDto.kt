/*
 * Holds a stats payload decoded by kotlinx.serialization, mapping the snake_case keys days_known
 * and all_hours to Kotlin names.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to the defaults; affinity and achievements default to null, so a missing
 * value differs from an empty one.
 */
@Serializable
data class StatsDto(
    @SerialName("days_known") val daysKnown: Int = 0,
    val visits: VisitsDto = VisitsDto(),
    @SerialName("all_hours") val allHours: List<Int> = emptyList(),
    val heatmap: HeatmapDto = HeatmapDto(),
    val affinity: List<TierGroupDto>? = null,
    val achievements: AchievementsDto? = null,
    val range: InRangeDto = InRangeDto(),
)
