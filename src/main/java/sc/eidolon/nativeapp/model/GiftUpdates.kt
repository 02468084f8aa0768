/*
 * Merges draw and gifting results into an immutable GiftState by building new copies rather than
 * changing fields in place. withDrawn adds drawn gifts and reset cards to the counts, while
 * afterGiving sets the given gift's count to what is left and swaps in the character's new
 * affinity. Both pass the rewarded task ids to withDailyDone, which marks those tasks done.
 */
package sc.eidolon.nativeapp.model

/**
 * 包内更新函数。
 * Kotlin `val` 不可变 data class，这里全用 `copy()` 表达等价的 mutating。
 */
object GiftUpdates {
    /** 抽卡结果合入状态：背包累加、重置卡累加（含 rewarded）、任务标记完成。 */
    fun withDrawn(state: GiftState, result: DrawOutcome): GiftState {
        // Counts start from the current backpack, and each drawn gift adds one, so a count of 2
        // plus two draws of that id gives 4.
        val counts = state.backpack.associate { it.giftId to it.count }.toMutableMap()
        for (d in result.drawn) {
            if (d is DrawItem.Gift) {
                counts[d.giftId] = (counts[d.giftId] ?: 0) + 1
            }
        }
        // 顺序：原背包 giftId 先，新出现的 giftId 按 result.drawn 中首次出现顺序
        val orderedIds = mutableListOf<String>()
        orderedIds += state.backpack.map { it.giftId }
        for (d in result.drawn) {
            // An id already listed, whether from the backpack or an earlier draw, is skipped, so
            // each id appears once.
            if (d is DrawItem.Gift && orderedIds.none { it == d.giftId }) {
                orderedIds += d.giftId
            }
        }
        val newBackpack = orderedIds.mapNotNull { id ->
            counts[id]?.let { BackpackItem(id, it) }
        }
        // For example, 1 held plus 2 drawn reset cards plus 1 rewarded gives 4.
        val resetCards = state.resetCards + result.drawn.count { it is DrawItem.ResetCard } + (result.rewarded?.resetCards ?: 0)
        // Draws are replaced by result.draws rather than added to, and rewardedAt keeps its old
        // value when there is no reward.
        return state.copy(
            draws = result.draws,
            backpack = newBackpack,
            resetCards = resetCards,
            dailyTasks = state.dailyTasks?.let { withDailyDone(it, result.rewarded?.dailyTasks ?: emptyList()) },
            rewardedAt = result.rewarded?.rewardedAt ?: state.rewardedAt,
        )
    }

    /** 送礼后合入状态：背包数量改为剩余数（不大于 0 则移除）、次数 ±、任务标记完成。 */
    fun afterGiving(state: GiftState, characterId: String, giftId: String, given: GivenGift): GiftState {
        // Cooling is true exactly when cooldownUntil is present.
        val aff = given.affinity?.let {
            GiftCharacter(
                id = characterId, tier = it.tier,
                cooling = it.cooldownUntil != null, cooldownUntil = it.cooldownUntil,
            )
        }
        // Other gifts pass through unchanged, and a left value of 0 or below drops the entry.
        val newBackpack = state.backpack.mapNotNull { item ->
            if (item.giftId != giftId) item
            else if (given.left <= 0) null
            else item.copy(count = given.left)
        }
        return state.copy(
            draws = (state.draws + (given.rewarded?.draws ?: 0)).let { maxOf(it, 0) },
            resetCards = (state.resetCards + (given.rewarded?.resetCards ?: 0)).let { maxOf(it, 0) },
            backpack = newBackpack,
            characters = if (aff == null) state.characters
                         else state.characters.map { if (it.id == characterId) aff else it },
            dailyTasks = state.dailyTasks?.let { withDailyDone(it, given.rewarded?.dailyTasks ?: emptyList()) },
            rewardedAt = given.rewarded?.rewardedAt ?: state.rewardedAt,
        )
    }

    /** 被奖励的任务立即标记完成。 */
    fun withDailyDone(tasks: DailyTasks, doneIds: Collection<String>): DailyTasks {
        // An empty id list returns the same object.
        if (doneIds.isEmpty()) return tasks
        return tasks.copy(
            tasks = tasks.tasks.map {
                // Progress is raised to at least the goal, so 2 of 5 becomes 5, while 7 of 5 stays
                // 7.
                if (it.id in doneIds) it.copy(done = true, progress = maxOf(it.goal, it.progress)) else it
            }
        )
    }
}
