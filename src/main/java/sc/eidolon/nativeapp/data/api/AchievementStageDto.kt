package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One stage in an achievement chain. */
@Serializable
data class AchievementStageDto(
    val goal: JsonElement,
    val draws: Int = 0,
    @SerialName("unlocked_at") val unlockedAt: String? = null,
)
