/*
 * Bundles a character with its optional latest conversation, a preview, two optional timestamps,
 * and the unread and has-conversation flags.
 */
package sc.eidolon.nativeapp.model

import java.time.Instant

data class ConversationRow(
    val character: Character,
    val latest: LatestConversation?,
    /** 预览内容 */
    val preview: Preview,
    /** 归一时间 */
    val at: Instant?,
    /** 展示用时间戳 */
    val displayAt: Instant?,
    /** 角标：是否有未读 */
    val unseen: Boolean,
    /** 该角色是否已有会话 */
    val hasConversation: Boolean,
)
