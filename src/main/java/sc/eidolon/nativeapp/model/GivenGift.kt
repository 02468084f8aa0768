package sc.eidolon.nativeapp.model

/** 赠送结果 */
data class GivenGift(
    val conversationId: String? = null,
    val change: AffinityChange? = null,
    val affinity: AffinityStatus? = null,
    /** 送完后该物品剩余数量 */
    val left: Int,
    val rewarded: Reward? = null,
)
