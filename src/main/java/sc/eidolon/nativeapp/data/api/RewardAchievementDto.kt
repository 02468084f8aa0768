package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One earned achievement, with an optional character id, its stage and draw count.
 */
@Serializable
data class RewardAchievementDto(
    val achievement: String,
    @SerialName("character_id") val characterId: String? = null,
    val stage: Int = 0,
    val draws: Int = 0,
)
