/*
 * A flattened chat timeline row: either a labelled day divider or an entry flagged first/last.
 */
package sc.eidolon.nativeapp.model

import java.time.LocalDate

/** 聊天时间线展平后的一行——消息或日期分隔。 */
sealed interface ChatLine {
    data class Day(val label: String, val date: LocalDate) : ChatLine
    data class Item(val entry: Entry, val first: Boolean, val last: Boolean) : ChatLine
}
