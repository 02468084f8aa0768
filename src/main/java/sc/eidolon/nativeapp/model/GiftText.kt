/*
 * Turns gift, affinity, task and achievement model values into Chinese display strings. Tier ids
 * from TIER_LADDER map through tierLabel and tierNote. untilText formats an instant relative to
 * now in a given zone, and nextDrawText, dailyRenewText and givenNote reuse it. Unknown ids fall
 * back to the raw id or a generic text. Every function is pure and shares no state.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant
import java.time.ZoneId

import sc.eidolon.nativeapp.core.Time

/** The affinity ladder, cold→intimate. */
val TIER_LADDER = listOf("cold", "distant", "trust", "close", "intimate")

/**
 * An unrecognised tier is shown as it is, and a null tier becomes the empty string.
 */
fun tierLabel(tier: String?): String = when (tier) {
    "cold" -> "冷淡"
    "distant" -> "疏远"
    "trust" -> "信任"
    "close" -> "亲近"
    "intimate" -> "亲密"
    else -> tier.orEmpty()
}

fun tierNote(tier: String?): String = when (tier) {
    "cold" -> "她和你还很生疏。"
    "distant" -> "你们之间还有些距离。"
    "trust" -> "她愿意和你正常说话。"
    "close" -> "她和你已经很亲近了。"
    "intimate" -> "她把你当成特别的人。"
    else -> "关系会随着你们的往来变化。"
}

/**
 * Flags are checked in priority order. For example, a change with both tierChanged and up == true
 * shows only the tier text. The result is null when change is null or when no flag applies, such
 * as up being null.
 */
fun cueText(change: AffinityChange?, name: String): String? {
    if (change == null) return null
    return when {
        change.cooldown -> "$name 现在不想说话了"
        change.thawed -> "$name 愿意和你说话了"
        change.tierChanged -> "$name 和你的关系变成了「${tierLabel(change.tier)}」"
        change.up == true -> "$name 似乎更开心了一点"
        change.up == false -> "$name 似乎有点不高兴"
        else -> null
    }
}

/** "今天 …" / "明天 …" / "3月14日 …", with the year added when it differs. */
fun untilText(instant: Instant?, now: Instant, zone: ZoneId): String {
    // A missing instant yields a vague "later" word instead of a date.
    if (instant == null) return "之后"
    val d = Time.localDate(instant, zone)
    val today = Time.localDate(now, zone)
    val clock = Time.formatClock(instant, zone)
    // Calendar dates in the given zone are compared, not 24-hour spans. An instant at 00:30
    // tomorrow reads as 明天 even if it is only an hour away.
    return when {
        d == today -> "今天 $clock"
        d == today.plusDays(1) -> "明天 $clock"
        // Within the current year the year is dropped. Any other year uses the year/month/day
        // form.
        d.year == today.year -> "${d.monthValue}月${d.dayOfMonth}日 $clock"
        else -> "${d.year}/${d.monthValue}/${d.dayOfMonth} $clock"
    }
}

fun GiftCategory.label(): String = when (this) {
    GiftCategory.Food -> "吃的"
    GiftCategory.Drink -> "饮品"
    GiftCategory.Flower -> "花草"
    GiftCategory.Trinket -> "小物件"
    GiftCategory.Unknown -> "其他"
}

fun GiftRarity.label(): String = when (this) {
    GiftRarity.Common -> "普通"
    GiftRarity.Uncommon -> "少见"
    GiftRarity.Rare -> "稀有"
    GiftRarity.Unknown -> "未知"
}

/** Chinese label for a daily task id; unknown ids are returned as they are. */
fun dailyTaskName(id: String): String = when (id) {
    "ten_turns" -> "和她说十句话"
    "one_gift" -> "送出一件礼物"
    "one_turn" -> "和她说一句话"
    else -> id
}

/**
 * Unknown ids are returned unchanged, as in dailyTaskName.
 */
fun achievementName(id: String): String = when (id) {
    "call_time" -> "通话时长"
    "days" -> "来访天数"
    "tier" -> "关系档位"
    "draws" -> "抽奖次数"
    "gifts" -> "送出的礼物"
    "turns" -> "对话次数"
    "characters" -> "认识的角色"
    "intimate_characters" -> "亲密角色"
    else -> id
}

fun achievementProgressText(progress: AchievementProgress): String = when (progress) {
    is AchievementProgress.Count -> progress.value.toString()
    is AchievementProgress.Tier -> tierLabel(progress.tier)
    // An achievement with no progress is shown as a dash.
    AchievementProgress.None -> "—"
}

fun achievementGoalText(goal: AchievementGoal): String = when (goal) {
    is AchievementGoal.Count -> goal.value.toString()
    is AchievementGoal.Tier -> tierLabel(goal.tier)
}

/**
 * Shows the stage's goal with a "next" prefix, either as a count or as a tier label.
 */
fun achievementStageText(stage: AchievementStage): String = when (val goal = stage.goal) {
    is AchievementGoal.Count -> "下一个：${goal.value}"
    is AchievementGoal.Tier -> "下一个：${tierLabel(goal.tier)}"
}

/** “抽奖 ×N” for an achievement's draw reward. */
fun achievementRewardText(draws: Int): String = "抽奖 ×$draws"

/** "下一次发放时间" line for the draw system. */
fun nextDrawText(instant: Instant?, now: Instant, zone: ZoneId): String =
    if (instant == null) "下一次发放时间未知"
    else "${untilText(instant, now, zone)} 再发 1 次"

/**
 * Without a renewal instant it falls back to a generic daily text.
 */
fun dailyRenewText(instant: Instant?, now: Instant, zone: ZoneId): String =
    if (instant == null) "每天更新" else "${untilText(instant, now, zone)} 换新"

/** Short notice text for a grant, or null when there is nothing to show. */
fun rewardNoticeText(reward: Reward): String? {
    // Returns null up front when the reward reports itself empty.
    if (reward.isEmpty) return null
    val parts = mutableListOf<String>()
    if (reward.draws > 0) parts += "抽奖 +${reward.draws}"
    if (reward.resetCards > 0) parts += "重置卡 +${reward.resetCards}"
    if (reward.dailyTasks.isNotEmpty()) parts += "每日任务完成 ${reward.dailyTasks.size} 项"
    if (reward.achievements.isNotEmpty()) parts += "成就解锁 ${reward.achievements.size} 个阶段"
    if (reward.completed.isNotEmpty()) parts += "集齐 ${reward.completed.size} 位角色"
    // Parts are joined with " · ". If none was added, the joined string is blank and null is
    // returned.
    return parts.joinToString(" · ").ifBlank { null }
}

/**
 * The priority order is thawed, then a new cooldown, then a cooldown still pending on the
 * affinity, and otherwise a plain delivered note.
 */
fun givenNote(name: String, given: GivenGift, now: Instant, zone: ZoneId): String {
    val change = given.change
    return when {
        change?.thawed == true -> "$name 愿意和你说话了"
        change?.cooldown == true -> "$name 现在不想说话"
        // given.affinity is used without a safe call. This compiles because the null check on
        // cooldownUntil smart-casts the stable property.
        given.affinity?.cooldownUntil != null ->
            "$name 还没消气，${untilText(given.affinity.cooldownUntil, now, zone)} 后会愿意说话"
        else -> "已经送给$name"
    }
}
