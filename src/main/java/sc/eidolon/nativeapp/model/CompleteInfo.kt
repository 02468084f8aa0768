package sc.eidolon.nativeapp.model

import java.time.Instant

/** 完成结果：完成时刻 + 重置的卡数。 */
data class CompleteInfo(val completedAt: Instant? = null, val resetCards: Int = 0)
