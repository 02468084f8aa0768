/*
 * Holds the daily tasks and an optional renews_at string; absent fields decode as empty or null.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyTasksDto(
    val tasks: List<DailyTaskDto> = emptyList(),
    @SerialName("renews_at") val renewsAt: String? = null,
)
