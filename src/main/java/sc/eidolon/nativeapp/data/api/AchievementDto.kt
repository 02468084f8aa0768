package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One achievement definition. */
@Serializable
data class AchievementDto(
    val id: String,
    val progress: JsonElement? = null,
    val stages: List<AchievementStageDto> = emptyList(),
)
