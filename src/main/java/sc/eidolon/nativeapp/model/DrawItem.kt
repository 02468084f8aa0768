/*
 * A draw result is either a gift identified by its id or the single reset card.
 */
package sc.eidolon.nativeapp.model

/** 抽奖单项：礼物或重置卡 */
sealed interface DrawItem {
    data class Gift(val giftId: String) : DrawItem
    data object ResetCard : DrawItem
}
