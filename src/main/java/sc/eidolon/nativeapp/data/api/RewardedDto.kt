package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Itemized reward breakdown.
 */
@Serializable
data class RewardedDto(
    val draws: Int = 0,
    @SerialName("reset_cards") val resetCards: Int = 0,
    @SerialName("daily_tasks") val dailyTasks: List<String> = emptyList(),
    val achievements: List<RewardAchievementDto> = emptyList(),
    val completed: List<RewardCompletionDto> = emptyList(),
    @SerialName("rewarded_at") val rewardedAt: String? = null,
)
