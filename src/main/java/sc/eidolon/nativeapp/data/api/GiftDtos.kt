package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.model.Achievement
import sc.eidolon.nativeapp.model.AchievementGoal
import sc.eidolon.nativeapp.model.AchievementProgress
import sc.eidolon.nativeapp.model.AchievementStage
import sc.eidolon.nativeapp.model.BackpackItem
import sc.eidolon.nativeapp.model.CompleteInfo
import sc.eidolon.nativeapp.model.DailyTask
import sc.eidolon.nativeapp.model.DailyTasks
import sc.eidolon.nativeapp.model.DrawItem
import sc.eidolon.nativeapp.model.DrawOutcome
import sc.eidolon.nativeapp.model.GiftCategory
import sc.eidolon.nativeapp.model.GiftCharacter
import sc.eidolon.nativeapp.model.GiftInfo
import sc.eidolon.nativeapp.model.GiftRarity
import sc.eidolon.nativeapp.model.GiftState
import sc.eidolon.nativeapp.model.GivenGift
import sc.eidolon.nativeapp.model.HerAchievements
import sc.eidolon.nativeapp.model.ResetOutcome
import sc.eidolon.nativeapp.model.ResettableCharacter
import sc.eidolon.nativeapp.model.Reward
import sc.eidolon.nativeapp.model.RewardAchievement
import sc.eidolon.nativeapp.model.RewardCompletion

/**
 * Category and rarity are matched exactly and case-sensitively, so "Flower", any unlisted value
 * and the DTO default "unknown" all become the Unknown constant.
 */
fun GiftDto.toDomain() = GiftInfo(
    id = id,
    name = name,
    category = when (category) {
        "flower" -> GiftCategory.Flower
        "trinket" -> GiftCategory.Trinket
        "food" -> GiftCategory.Food
        "drink" -> GiftCategory.Drink
        else -> GiftCategory.Unknown
    },
    rarity = when (rarity) {
        "common" -> GiftRarity.Common
        "uncommon" -> GiftRarity.Uncommon
        "rare" -> GiftRarity.Rare
        else -> GiftRarity.Unknown
    },
    retired = retired,
)

/**
 * Nullable daily tasks and achievements stay null in the model rather than becoming empty
 * collections.
 */
fun GiftsStateDto.toDomain() = GiftState(
    open = open,
    draws = draws,
    maxDraws = maxDraws,
    backpack = backpack.map { BackpackItem(it.giftId, it.count) },
    resetCards = resetCards,
    nextDrawAt = Time.parseInstant(nextDrawAt),
    resettable = resettable.map { ResettableCharacter(it.id, it.tier, it.cooling) },
    characters = characters.map {
        GiftCharacter(it.id, it.tier, it.cooling, Time.parseInstant(it.cooldownUntil))
    },
    dailyTasks = dailyTasks?.toDomain(),
    achievements = achievements?.map { it.toDomain() },
    rewardedAt = Time.parseInstant(rewardedAt),
)

fun DailyTasksDto.toDomain() = DailyTasks(
    tasks = tasks.map { DailyTask(it.id, it.done, it.progress, it.goal, it.draws) },
    renewsAt = Time.parseInstant(renewsAt),
)

/**
 * The wire carries `progress` and `goal` as either a number (a count) or a
 * string (a tier). Anything else reads as no progress.
 */
private fun JsonElement?.asProgress(): AchievementProgress = when (this) {
    // A missing field and an explicit JSON null both read as None.
    null, is JsonNull -> AchievementProgress.None
    is JsonPrimitive -> {
        // A string such as "gold" becomes Tier("gold"); a number that is not a whole long, such as
        // 1.5, or a boolean gives Count(0).
        if (isString) AchievementProgress.Tier(content)
        else AchievementProgress.Count(longOrNull ?: 0)
    }
    else -> AchievementProgress.None
}

/**
 * Unlike progress, a goal is never None: arrays and objects give Count(0), and a string, even "5",
 * is kept as a Tier.
 */
private fun JsonElement.asGoal(): AchievementGoal = when (this) {
    is JsonPrimitive -> if (isString) AchievementGoal.Tier(content)
    else AchievementGoal.Count(longOrNull ?: contentOrNull?.toLongOrNull() ?: 0)
    else -> AchievementGoal.Count(0)
}

fun AchievementDto.toDomain() = Achievement(
    id = id,
    progress = progress.asProgress(),
    stages = stages.map {
        // Each stage keeps its own unlock time, parsed independently of the other stages.
        AchievementStage(it.goal.asGoal(), it.draws, Time.parseInstant(it.unlockedAt))
    },
)

fun HerAchievementsDto.toDomain() = HerAchievements(
    achievements = achievements.map { it.toDomain() },
    complete = CompleteInfo(
        completedAt = Time.parseInstant(complete.completedAt),
        resetCards = complete.resetCards,
    ),
)

fun DrawResultDto.toDomain() = DrawOutcome(
    drawn = drawn.map {
        // An entry counts as a reset card when its kind is "reset_card" or when it has no gift id,
        // so a gift entry missing its id also becomes ResetCard.
        if (it.kind == "reset_card" || it.giftId == null) DrawItem.ResetCard
        else DrawItem.Gift(it.giftId)
    },
    draws = draws,
    rewarded = rewarded?.toDomain(),
)

fun GivenDto.toDomain() = GivenGift(
    conversationId = conversationId,
    change = change?.toDomain(),
    affinity = affinity?.toDomain(),
    left = left,
    rewarded = rewarded?.toDomain(),
)

fun ResetResultDto.toDomain() = ResetOutcome(
    broughtBack = broughtBack,
    resetCards = resetCards,
)

fun RewardedDto.toDomain() = Reward(
    draws = draws,
    resetCards = resetCards,
    dailyTasks = dailyTasks,
    achievements = achievements.map {
        // Each achievement reward keeps its character, stage and awarded draws.
        RewardAchievement(it.achievement, it.characterId, it.stage, it.draws)
    },
    completed = completed.map { RewardCompletion(it.characterId, it.resetCards) },
    rewardedAt = Time.parseInstant(rewardedAt),
)
