package sc.eidolon.nativeapp.model

import java.time.Instant

/** 与某个角色的一段对话。 */
data class Conversation(
    val id: String,
    val characterId: String,
    val createdAt: Instant,
    val title: String? = null,
    val lastMessage: LastPreview? = null,
    // 对话是否已结束
    val ended: Boolean = false
)
