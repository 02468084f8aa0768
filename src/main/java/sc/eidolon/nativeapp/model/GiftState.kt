/*
 * Holds a snapshot of the gift system. It covers draw counts and limits, the backpack, reset
 * cards, and the optional per-character, task and achievement data. Optional fields default to
 * null or empty.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

data class GiftState(
    val open: Boolean,
    val draws: Int,
    val maxDraws: Int,
    val backpack: List<BackpackItem>,
    val resetCards: Int,
    val nextDrawAt: Instant? = null,
    val resettable: List<ResettableCharacter> = emptyList(),
    val characters: List<GiftCharacter> = emptyList(),
    val dailyTasks: DailyTasks? = null,
    val achievements: List<Achievement>? = null,
    val rewardedAt: Instant? = null,
)
