/*
 * Models the decoded gifts state: draw counts and limit, backpack, reset cards, resettable items,
 * characters, and optional daily tasks and achievements.
 */
package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent; snake_case keys map
 * through SerialName, and the two "_at" values stay unparsed strings.
 */
@Serializable
data class GiftsStateDto(
    val open: Boolean = false,
    val draws: Int = 0,
    @SerialName("max_draws") val maxDraws: Int = 0,
    val backpack: List<BackpackDto> = emptyList(),
    @SerialName("reset_cards") val resetCards: Int = 0,
    @SerialName("next_draw_at") val nextDrawAt: String? = null,
    val resettable: List<ResettableDto> = emptyList(),
    val characters: List<GiftCharacterDto> = emptyList(),
    @SerialName("daily_tasks") val dailyTasks: DailyTasksDto? = null,
    val achievements: List<AchievementDto>? = null,
    @SerialName("rewarded_at") val rewardedAt: String? = null,
)
