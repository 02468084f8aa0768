/*
 * Holds the chat screen for one character: it opens the active conversation, streams each reply
 * turn into the log, and runs the past-conversation panel for read-only viewing and deletion.
 * Every change replaces the single immutable ChatState snapshot through copy, so the UI always
 * sees a whole state. Transcript edits go through apply, which keeps ended in step with the
 * reduced log. Opening must finish before send works, because send needs conversationId. Turn,
 * refresh, history and viewing jobs all read and overwrite the same state, so each one re-reads
 * state when it writes rather than keeping an old copy.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.local.OwnKeysStore
import sc.eidolon.nativeapp.data.repo.CharacterRepository
import sc.eidolon.nativeapp.data.repo.ConversationRepository
import sc.eidolon.nativeapp.data.repo.GiftsRepository
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.ConversationLog
import sc.eidolon.nativeapp.model.Failure
import sc.eidolon.nativeapp.model.LogAction
import sc.eidolon.nativeapp.model.TurnEvent
import sc.eidolon.nativeapp.model.rewardNoticeText

/**
 * 单个角色的聊天页状态：打开对话、发送并逐帧接收回复、历史对话面板（只读查看 / 删除）。
 *
 * 打开页面时顺手读一次好感度状态，冷却态一进页面就对。
 *
 * [accountId] 同步取当前账号；有账号时才从 [OwnKeysStore] 读自带密钥随这一轮发出。
 */
class ChatViewModel(
    private val characterId: String,
    private val charactersRepo: CharacterRepository,
    private val conversationsRepo: ConversationRepository,
    private val giftsRepo: GiftsRepository,
    private val ownKeysStore: OwnKeysStore,
    private val accountId: () -> String?,
) : ViewModel() {

    /**
     * Compose-observable holder; reassigning it, never mutating fields, is what triggers
     * recomposition.
     */
    var state by mutableStateOf(ChatState())
        private set

    /**
     * Only the most recent turn's job is kept, and it is cancelled when the ViewModel is cleared.
     */
    private var turnJob: Job? = null

    /**
     * The cached character is shown at once; open then replaces it with the repository's full list
     * entry.
     */
    init {
        // 内存里有什么贴什么，不等网络——角色名当场可画。
        state = state.copy(character = charactersRepo.cached(characterId))
        open()
    }

    /** 打开失败后重来：退回 loading 再打开一次。 */
    fun retryOpen() {
        // viewing is cleared too, so a retried open lands on the current conversation.
        state = state.copy(loading = true, openError = null, viewing = null)
        open()
    }

    private fun open() {
        viewModelScope.launch {
            try {
                val character = charactersRepo.all().firstOrNull { it.id == characterId }
                    ?: throw IllegalStateException("角色不存在")
                // 挑活跃会话：第一段历史；没有（首次聊这位）才现建。
                val past = conversationsRepo.forCharacter(characterId)
                // The first entry of the history list is taken as active; a new conversation is
                // created only when this character has none.
                val current = past.firstOrNull() ?: conversationsRepo.create(characterId)
                // When one was just created, the history panel holds only it, for example a
                // one-item list on a first visit.
                val conversations = if (past.isEmpty()) listOf(current) else past

                // 好感度单独 load、失败不拖垮开对话——聊天本身还能用。
                val seededAffinity = async {
                    try {
                        giftsRepo.affinity(characterId)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        null
                    }
                }
                val log = ConversationLog().reduce(LogAction.Loaded(conversationsRepo.messages(current.id)))
                val aff = seededAffinity.await()

                // If affinity failed, coolingUntil is null, so sending is not blocked on open.
                state = state.copy(
                    loading = false,
                    character = character,
                    conversationId = current.id,
                    log = log,
                    ended = current.ended,
                    coolingUntil = aff?.cooldownUntil,
                    affinity = aff,
                    openError = null,
                    history = conversations,
                    viewing = null,
                )
            } catch (e: Exception) {
                // Only loading and openError change here, so the cached character and any earlier
                // fields stay visible.
                state = state.copy(
                    loading = false,
                    openError = e.message ?: "对话没能打开",
                )
            }
        }
    }

    fun onDraftChange(value: String) {
        // The draft is capped at MAX_CHARS code points, so pasting 2,500 characters keeps the
        // first 2,000.
        state = state.copy(draft = value.takeCodePoints(MAX_CHARS))
    }

    /** 发送当前草稿。busy / 已结束 / 查看历史（只读）/ 冷却中时是空操作。 */
    fun send() {
        // These guards run before anything is appended, so a rejected send leaves the log and
        // draft untouched.
        if (state.busy || state.ended || state.viewing != null) return
        if (state.coolingUntil?.isAfter(Instant.now()) == true) return // 冷却中
        val text = state.draft.trim()
        if (text.isEmpty()) return
        // 超长不送、不丢草稿，给就地 Failure。
        if (text.codePointCount(0, text.length) > MAX_CHARS) {
            state = state.copy(failure = Failure("这句话太长了，最多 $MAX_CHARS 字。"))
            return
        }
        // This returns before the optimistic append, so nothing is written while the conversation
        // is still opening.
        val conversationId = state.conversationId ?: return // 打开中，等开完

        val sentAt = Instant.now()
        // sentAt is reused by the later UserSaid action, so the echoed user line keeps the local
        // send time.
        apply(LogAction.Submitted(text, sentAt)) // 乐观：文字立刻上墙，不等首帧
        state = state.copy(busy = true, draft = "", failure = null)

        turnJob = viewModelScope.launch {
            // A stream that closes without Done or Error leaves this false and is treated below as
            // a dropped connection.
            var settled = false // 流是否走到了终态事件（done/error）；中途断了 = 连接中断
            try {
                // Own keys are read only when an account exists; a failed load sends the turn
                // without them instead of failing it.
                val ownKeys = accountId()?.let { runCatching { ownKeysStore.load(it) }.getOrNull() }
                conversationsRepo.turn(conversationId, text, ownKeys).collect { ev ->
                    when (ev) {
                        is TurnEvent.User -> apply(LogAction.UserSaid(ev.text, sentAt))
                        is TurnEvent.PhotoStart -> apply(LogAction.Photo(ev.id))
                        is TurnEvent.Delta -> apply(LogAction.Delta(ev.segment, ev.lang, ev.text))
                        is TurnEvent.PhotosUsedUp -> apply(LogAction.PhotosUsedUp(ev.retryAt))
                        is TurnEvent.Done -> {
                            settled = true
                            apply(LogAction.Done(ev.message, ev.ended))
                            // done 带回的好感度与冷却一起更新；没带就留原样。奖励横幅同理。
                            val cue = ev.message.affinity?.let { a -> AffinityCue(a) }
                            // Fields the done event leaves null keep their old values, so a reply
                            // without affinity keeps the current cooldown and cue.
                            state = state.copy(
                                coolingUntil = if (ev.affinity != null) ev.affinity.cooldownUntil else state.coolingUntil,
                                affinity = ev.affinity ?: state.affinity,
                                affinityCue = cue ?: state.affinityCue,
                                rewardNotice = ev.rewarded?.let { rewardNoticeText(it) } ?: state.rewardNotice,
                            )
                        }
                        is TurnEvent.Error -> {
                            // The original text goes back into the composer so the user can resend
                            // it unchanged.
                            settled = true
                            apply(LogAction.Interrupted)
                            // 草稿塞回输入框（原文），重试不用重打。
                            state = state.copy(draft = text, failure = Failure(ev.message))
                        }
                    }
                }
                // 流关了都没收到 done/error：连接断在半路——不静默吞，给一条就地失败托底，草稿回填原文。
                if (!settled) {
                    // The same recovery as the Error event: the partial reply is marked
                    // interrupted and the draft is restored.
                    apply(LogAction.Interrupted)
                    state = state.copy(draft = text, failure = Failure("回复中断了，请再试一次"))
                }
            } catch (ce: CancellationException) {
                // 被取消：照常抛出，不留 error。
                throw ce
            } catch (e: ApiError) {
                // The in-flight reply is marked interrupted before the failure is chosen.
                apply(LogAction.Interrupted)
                // 429 冷却 / 409 会话已结束都在这里接住。
                val failure = when {
                    // A cooldown wins over other statuses: it is stored on the state, so send
                    // stays blocked until that instant passes.
                    e.cooldownUntil != null -> {
                        state = state.copy(coolingUntil = e.cooldownUntil)
                        Failure(e.message, until = e.cooldownUntil)
                    }
                    // A 409 whose message contains the ended marker sets ended; a 429 with no
                    // retryAt falls through and points the user to own keys.
                    e.status == 409 && e.message.contains("结束") -> {
                        // 按 409 + 文案里的「结束」认出会话已结束。
                        state = state.copy(ended = true)
                        Failure(e.message)
                    }
                    else -> Failure(e.message, toOwnKeys = e.status == 429 && e.retryAt == null, until = e.retryAt)
                }
                // 草稿塞回（原文）。
                state = state.copy(draft = text, failure = failure)
            } catch (e: Exception) {
                // 非 ApiError（网络断在半路 / 流解析崩）：同样给就地失败 + 草稿回填，绝不静默吞句。
                apply(LogAction.Interrupted)
                // Unknown failures get the same interrupted mark and restored draft; the finally
                // block then clears busy in every branch.
                state = state.copy(draft = text, failure = Failure("回复中断了，请再试一次"))
            } finally {
                // busy 无论哪分支都在这里放开，再由 log 复核一次 ended。
                state = state.copy(busy = false, ended = state.ended || state.log.isEnded)
            }
        }
    }

    /** 在同一角色下开新会话，清空 log（旧会话可经面板列表回看）。busy 中是空操作。 */
    fun newConversation() {
        // Busy blocks this so a streaming turn cannot write into a log that was just reset.
        if (state.busy) return
        viewModelScope.launch {
            try {
                val c = conversationsRepo.create(characterId)
                // The history reload runs before the copy is assigned, so if it throws, the new id
                // is not adopted and only a failure shows.
                state = state.copy(
                    conversationId = c.id,
                    log = ConversationLog(),
                    draft = "",
                    failure = null,
                    ended = false,
                    coolingUntil = state.affinity?.cooldownUntil, // 冷却随角色走，不随会话
                    // 新会话一进就是「此刻」+ 列表刷一版把新段落进去。
                    history = conversationsRepo.forCharacter(characterId),
                    viewing = null,
                )
            } catch (e: Exception) {
                state = state.copy(failure = Failure(e.message ?: "新对话没能开始"))
            }
        }
    }

    /** 回到页面时重读当前会话的消息和好感度。加载中 / busy / 查看历史时是空操作。 */
    fun refreshOnResume() {
        // A refresh during a turn or past view could overwrite newer content, so it does nothing
        // then.
        if (state.loading || state.busy || state.viewing != null) return
        val conversationId = state.conversationId ?: return
        // This reference lets the check after the reads see whether any action replaced the log in
        // the meantime.
        val shown = state.log
        viewModelScope.launch {
            try {
                val messages = conversationsRepo.messages(conversationId)
                // 好感度读不上来就沿用已有的。
                val aff = runCatching { giftsRepo.affinity(characterId) }.getOrNull() ?: state.affinity
                // A turn or a past view that came while these were read is newer than them.
                if (state.busy || state.viewing != null || state.log !== shown) return@launch
                // The log is rebuilt from the server messages, which drops any optimistic or
                // interrupted local entries.
                val log = ConversationLog().reduce(LogAction.Loaded(messages))
                state = state.copy(
                    log = log,
                    ended = log.isEnded,
                    coolingUntil = aff?.cooldownUntil,
                    affinity = aff,
                )
            } catch (e: Exception) {
                // 刷新失败不打扰，保留现有内容。
            }
        }
    }

    /**
     * 拉取她点亮的成就。空态与失败态分开说——"没开放"和"没读上来"是两回事，别骗用户。
     */
    fun loadHerAchievements() {
        // A load already in flight makes a second call a no-op.
        if (state.achievementsLoading) return
        state = state.copy(achievementsLoading = true, achievementsError = null)
        viewModelScope.launch {
            try {
                val a = giftsRepo.achievements(characterId)
                // A null result means the feature is not open; it gets its own message, separate
                // from a read failure.
                state = state.copy(
                    herAchievements = a,
                    achievementsLoading = false,
                    achievementsError = if (a == null) "成就暂时没有开放" else null,
                )
            } catch (e: Exception) {
                state = state.copy(achievementsLoading = false, achievementsError = e.message ?: "成就没能读取")
            }
        }
    }

    /** 关掉好感度变化提示。 */
    fun clearAffinityCue() {
        // Called after the UI has shown the cue, so the same movement is not shown again.
        state = state.copy(affinityCue = null)
    }

    /** 关掉奖励横幅（[ChatState.rewardNotice]）。 */
    fun dismissRewardNotice() {
        // A later done event carrying a reward sets a new notice.
        state = state.copy(rewardNotice = null)
    }

    // ────────── 对话面板：加载列表 / 只读查看 / 删除 ──────────

    /** 加载面板的对话列表。失败落 failure，不阻断聊天。 */
    fun loadHistory() {
        // Only one history load runs at a time.
        if (state.historyLoading) return
        state = state.copy(historyLoading = true)
        viewModelScope.launch {
            try {
                val list = conversationsRepo.forCharacter(characterId)
                state = state.copy(history = list, historyLoading = false)
            } catch (e: Exception) {
                // Failure goes to the shared failure bar, so the list keeps its last contents.
                state = state.copy(historyLoading = false, failure = Failure(e.message ?: "历史对话没能读取"))
            }
        }
    }

    /**
     * 打开一段历史**只读**：取它的消息并渲进只读 log。点当前会话 = 收起查看。
     */
    fun viewPast(conversation: Conversation) {
        // Selecting the active conversation acts as a toggle back to the live chat and fetches
        // nothing.
        if (conversation.id == state.conversationId) {
            state = state.copy(viewing = null)
            return
        }
        viewModelScope.launch {
            try {
                val log = ConversationLog().reduce(LogAction.Loaded(conversationsRepo.messages(conversation.id)))
                // The ended flag comes from the list entry, not from the rebuilt log.
                state = state.copy(viewing = PastConversation(conversation, log, conversation.ended))
            } catch (e: Exception) {
                // 取不到也别 fatal：提示 + 留在此刻，别把聊天打死。
                state = state.copy(failure = Failure(e.message ?: "这段历史对话没能打开"))
            }
        }
    }

    /** 收起查看、回「此刻」。 */
    fun backToCurrent() {
        state = state.copy(viewing = null)
    }

    /** 删一段不是当前的历史。删的是正在看的就回此刻；失败落 failure，不破坏列表。 */
    fun deleteConversation(conversation: Conversation) {
        // The active conversation cannot be deleted from the panel.
        if (conversation.id == state.conversationId) return // 当前会话不删
        viewModelScope.launch {
            try {
                // The server delete happens first; viewing and the list change only after it
                // succeeds.
                conversationsRepo.delete(conversation.id)
                if (state.viewing?.conversation?.id == conversation.id) state = state.copy(viewing = null)
                // The list is re-read rather than edited locally, so it matches the server after
                // deletion.
                state = state.copy(history = conversationsRepo.forCharacter(characterId))
            } catch (e: Exception) {
                state = state.copy(failure = Failure(e.message ?: "历史对话没能删除"))
            }
        }
    }

    /** 关掉失败栏（不动草稿） */
    fun dismissFailure() {
        // The draft is left alone, so text restored after a failed turn survives dismissal.
        state = state.copy(failure = null)
    }

    override fun onCleared() {
        // Cancelling stops the stream collection; the CancellationException branch rethrows
        // instead of reporting a failure.
        turnJob?.cancel()
        super.onCleared()
    }

    /** 把一步动作归约进当前 log；ended 由归约结果重算，永远跟着 log 走。 */
    private fun apply(action: LogAction) {
        // Each action reduces the current log, so actions must arrive in stream order.
        val next = state.log.reduce(action)
        state = state.copy(log = next, ended = next.isEnded)
    }

    private companion object {
        /**
         * The limit is counted in code points, both in the composer and in send's length check.
         */
        const val MAX_CHARS = 2000
    }
}

/** Like [String.take], but counts code points rather than UTF-16 units. */
private fun String.takeCodePoints(max: Int): String {
    // Strings already within the limit are returned as they are.
    if (codePointCount(0, length) <= max) return this
    // offsetByCodePoints keeps surrogate pairs whole, so an emoji at the cut counts once and is
    // never split.
    return substring(0, offsetByCodePoints(0, max))
}
