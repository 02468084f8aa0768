/*
 * Drives the gifts screen by replacing the immutable GiftsUiState on every change, so Compose
 * observes each step as one new value. The first load fetches the catalog, gift state and
 * characters together, and later refreshes reuse the cached catalog. Draw and give merge the
 * server reply into local state right away, and draw, give and reset then call refresh() to match
 * the server. Load and refresh results are tagged with loadId so only the newest request may
 * write. A giftsClosed ApiError from any call marks the loaded state as not open.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.repo.CharacterRepository
import sc.eidolon.nativeapp.data.repo.GiftsRepository
import sc.eidolon.nativeapp.model.GiftCategory
import sc.eidolon.nativeapp.model.GiftUpdates
import sc.eidolon.nativeapp.model.GivenGift
import sc.eidolon.nativeapp.model.ResetOutcome
import sc.eidolon.nativeapp.model.givenNote
import sc.eidolon.nativeapp.model.rewardNoticeText

/**
 * 礼物页的状态：礼物目录、抽奖、选角色赠送和重置卡。
 *
 * 每次 [load] / [refresh] 都会递增 loadId，过期的请求结果直接丢弃。
 */
class GiftsViewModel(
    private val giftsRepo: GiftsRepository,
    private val charactersRepo: CharacterRepository,
) : ViewModel() {

    var state by mutableStateOf(GiftsUiState())
        private set

    private var started = false
    /**
     * Incremented by each load and by each refresh that passes its guards. A response whose
     * captured id no longer matches has been overtaken and is dropped.
     */
    private var loadId = 0

    fun start(characterId: String?) {
        // Only the first call sets the picked character and loads, and later calls are ignored.
        // Reloads go through load() or refresh().
        if (started) return
        started = true
        state = state.copy(pickedCharacterId = characterId)
        load()
    }

    fun load() {
        val myId = ++loadId
        // With nothing loaded yet this shows the full loading state. With data already on screen
        // it counts as a refresh, so the old content stays visible.
        state = state.copy(
            loading = state.giftState == null,
            refreshing = state.giftState != null, error = null,
        )
        viewModelScope.launch {
            try {
                // A failure in any of the three loads cancels the others and reaches the catch below.
                coroutineScope {
                    // 三路并发 —— catalog + state (剩余次数) + characters (选角色赠送用)
                    val catalogDeferred = async { giftsRepo.catalog() }
                    val stateDeferred = async { giftsRepo.state() }
                    val charsDeferred = async {
                        // A character failure is swallowed and gives an empty list, which then
                        // also clears the picked character below. A catalog or state failure still
                        // fails the whole load.
                        runCatching { charactersRepo.all() }.getOrDefault(emptyList())
                    }
                    val catalog = catalogDeferred.await()
                    val giftState = stateDeferred.await()
                    val characters = charsDeferred.await()
                    // A newer load or refresh started while these were awaited, so this result is
                    // discarded and the newer request owns the flags.
                    if (myId != loadId) return@coroutineScope
                    // 之前选中的角色若已不在角色列表里就清掉
                    val stillValidPicked = state.pickedCharacterId
                        ?.takeIf { id -> characters.any { it.id == id } }
                    state = state.copy(
                        loading = false, refreshing = false, error = null,
                        catalog = catalog, giftState = giftState, characters = characters,
                        pickedCharacterId = stillValidPicked,
                    )
                }
            } catch (e: ApiError) {
                if (myId != loadId) return@launch
                if (e.giftsClosed) {
                    // 礼物功能已关闭 —— 把 giftState 标记为关闭
                    state = state.copy(
                        loading = false, refreshing = false, error = null,
                        giftState = state.giftState?.copy(open = false),
                    )
                } else {
                    state = state.copy(loading = false, refreshing = false, error = e.message)
                }
            } catch (e: Exception) {
                if (myId != loadId) return@launch
                state = state.copy(loading = false, refreshing = false, error = e.message ?: "礼物没能读取")
            }
        }
    }

    /** 只重拉 state 和角色列表，catalog 已在内存不动。 */
    fun refresh(quiet: Boolean = true) {
        // This guard blocks only while a flag is set. A quiet refresh never sets refreshing, so
        // two quiet refreshes can overlap, and loadId lets only the later one write.
        if (state.loading || state.refreshing) return
        // catalog 为空时走完整的 load
        if (state.catalog.isEmpty()) return load()
        // Bumping the id here also discards an earlier quiet refresh that is still in flight.
        val myId = ++loadId
        if (!quiet) state = state.copy(refreshing = true)
        viewModelScope.launch {
            try {
                val giftState = giftsRepo.state()
                // 角色列表拉不到就沿用当前的
                val characters = runCatching { charactersRepo.all() }.getOrElse { state.characters }
                if (myId != loadId) return@launch
                state = state.copy(refreshing = false, error = null,
                    giftState = giftState, characters = characters)
            } catch (e: ApiError) {
                if (myId != loadId) return@launch
                if (e.giftsClosed) {
                    state = state.copy(
                        refreshing = false, error = null,
                        giftState = state.giftState?.copy(open = false),
                    )
                } else {
                    state = state.copy(refreshing = false, error = e.message)
                }
            } catch (e: Exception) {
                if (myId != loadId) return@launch
                state = state.copy(refreshing = false, error = e.message ?: "礼物没能读取")
            }
        }
    }

    // ===== 分类切换 =====

    fun selectCategory(category: GiftCategory) {
        state = state.copy(selectedCategory = category)
    }

    // ===== 选角色赠送流程 =====

    /** 清掉选中的角色，其余状态保留。 */
    fun clearPicked() {
        state = state.copy(pickedCharacterId = null)
    }

    fun pickCharacter(characterId: String?) {
        state = state.copy(pickedCharacterId = characterId)
    }

    fun openGive(giftId: String) {
        state = state.copy(
            selectedGiftId = giftId,
            drawResult = null,
        )
    }

    fun closeGive() {
        state = state.copy(selectedGiftId = null)
    }

    // ===== 抽奖 =====

    /** 单抽 (all=false) / 全抽 (all=true)。 */
    fun draw(all: Boolean) {
        // A draw waits for any draw, give or reset to finish. It also needs a loaded state with at
        // least one draw left: with draws = 0 it returns without a request.
        if (state.drawing || state.giving || state.resetting) return
        val giftState = state.giftState ?: return
        if (giftState.draws <= 0) return
        state = state.copy(drawing = true, drawResult = null, drawError = null)
        viewModelScope.launch {
            try {
                val outcome = giftsRepo.draw(all)
                // 本地先合并抽奖结果，随后 refresh() 再校准
                state = state.copy(
                    drawing = false,
                    drawResult = outcome,
                    giftState = state.giftState?.let { GiftUpdates.withDrawn(it, outcome) },
                    notice = outcome.rewarded?.let { rewardNoticeText(it) },
                )
                // refresh() returns early if a load or a visible refresh is running, and that
                // running request then supplies the server state.
                refresh()
            } catch (e: ApiError) {
                // 礼物功能已关闭时把 giftState 标记为关闭
                val notice = e.message
                // Draw failures are not guarded by loadId; they always clear drawing and set both
                // drawError and notice to the same message.
                state = state.copy(
                    drawing = false,
                    drawError = notice,
                    notice = notice,
                    giftState = if (e.giftsClosed) state.giftState?.copy(open = false) else state.giftState,
                )
            } catch (e: Exception) {
                state = state.copy(drawing = false, drawError = e.message ?: "抽奖失败", notice = e.message ?: "抽奖失败")
            }
        }
    }

    fun closeDrawResult() {
        state = state.copy(drawResult = null, drawError = null)
    }

    // ===== 赠送 =====

    /**
     * 把选中的礼物送给指定角色。
     * 成功后本地更新 giftState、停留在该角色上，并把奖励里完成的每日任务记下来。
     */
    fun give(characterId: String) {
        // Needs a gift chosen through openGive, and only a concurrent give blocks it.
        val giftId = state.selectedGiftId ?: return
        if (state.giving) return
        state = state.copy(giving = true)
        viewModelScope.launch {
            try {
                val result = giftsRepo.give(characterId, giftId)
                val targetName = state.characterName(characterId)
                state = state.copy(
                    giving = false,
                    selectedGiftId = null,
                    giftState = state.giftState?.let { GiftUpdates.afterGiving(it, characterId, giftId, result) },
                    pickedCharacterId = characterId,
                    notice = givenNotice(targetName, result),
                    justDoneTasks = state.justDoneTasks + (result.rewarded?.dailyTasks ?: emptyList()),
                )
                refresh()
            } catch (e: ApiError) {
                state = state.copy(
                    giving = false,
                    notice = e.message,
                    giftState = if (e.giftsClosed) state.giftState?.copy(open = false) else state.giftState,
                )
            } catch (e: Exception) {
                state = state.copy(giving = false, notice = e.message ?: "礼物没能送出")
            }
        }
    }

    /**
     * 使用一张重置卡：成功后提示被重置的角色并回调 [onDone]，然后 refresh()。
     */
    fun useResetCard(onDone: (ResetOutcome) -> Unit = {}) {
        if (state.resetting) return
        state = state.copy(resetting = true)
        viewModelScope.launch {
            try {
                val outcome = giftsRepo.reset()
                state = state.copy(
                    resetting = false,
                    notice = if (outcome.broughtBack.isEmpty()) "已使用一张重置卡"
                        else "已使用一张重置卡：${outcome.broughtBack.joinToString("、") { state.characterName(it) }}",
                )
                // onDone runs after the notice is set and before refresh(), so the caller handles
                // the outcome before the refreshed state arrives.
                onDone(outcome)
                refresh()
            } catch (e: ApiError) {
                state = state.copy(
                    resetting = false,
                    notice = e.message,
                    giftState = if (e.giftsClosed) state.giftState?.copy(open = false) else state.giftState,
                )
            } catch (e: Exception) {
                state = state.copy(resetting = false, notice = e.message ?: "重置卡没能使用")
            }
        }
    }

    fun consumeNotice() {
        state = state.copy(notice = null)
    }

    fun clearJustDone(taskIds: Collection<String>) {
        val set = taskIds.toSet()
        // Removes only the given ids, so tasks marked by a later give stay marked. Ids not in the
        // set are ignored.
        state = state.copy(justDoneTasks = state.justDoneTasks - set)
    }
}

/**
 * Notice line for a completed gift distribution.
 */
private fun givenNotice(name: String, given: GivenGift): String =
    givenNote(name, given, Instant.now(), Time.zone())
