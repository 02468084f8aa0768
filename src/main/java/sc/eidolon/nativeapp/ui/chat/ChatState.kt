package sc.eidolon.nativeapp.ui.chat

import java.time.Instant
import kotlin.collections.emptyList
import sc.eidolon.nativeapp.model.AffinityStatus
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.ConversationLog
import sc.eidolon.nativeapp.model.Failure
import sc.eidolon.nativeapp.model.HerAchievements

/**
 * One open conversation's transcript plus the turn-in-flight flags. [coolingUntil] is the
 * instant until which replies are capped, or null when they are not.
 *
 * Affinity is a sibling surface: the live [affinity] score plus two transient moments,
 * [affinityCue] for a just-completed turn's movement and [rewardNotice] for a reward to show.
 */
data class ChatState(
    val loading: Boolean = true,
    val character: Character? = null,
    val conversationId: String? = null,
    val log: ConversationLog = ConversationLog(),
    val busy: Boolean = false,
    /** Unsent composer text. */
    val draft: String = "",
    val failure: Failure? = null,
    val ended: Boolean = false,
    val coolingUntil: Instant? = null,
    /** The live affinity status, or null before it loads or when unavailable. */
    val affinity: AffinityStatus? = null,
    /** The just-completed turn's affinity movement, or null when none is pending to show. */
    val affinityCue: AffinityCue? = null,
    /** A reward notice to show, or null. */
    val rewardNotice: String? = null,
    val herAchievements: HerAchievements? = null,
    val achievementsLoading: Boolean = false,
    val achievementsError: String? = null,
    /** An error from opening a past conversation, or null. */
    val openError: String? = null,
    /** Past conversations. */
    val history: List<Conversation> = emptyList(),
    val historyLoading: Boolean = false,
    val viewing: PastConversation? = null
)
