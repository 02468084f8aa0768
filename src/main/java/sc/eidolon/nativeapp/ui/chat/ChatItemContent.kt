/*
 * Draws one chat list row from items[i]: a day label becomes a pill, and an entry becomes a user
 * bubble, a character bubble or an event line. Zone, base URL and the affinity flag are passed to
 * the entry rows.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.ZoneId
import sc.eidolon.nativeapp.model.ChatLine
import sc.eidolon.nativeapp.model.Entry

@Composable
internal fun LazyItemScope.ChatItemContent(
    i: Int,
    items: List<ChatLine>,
    zone: ZoneId,
    state: ChatState,
    baseUrl: String,
    affinityOn: Boolean,
) {
    // The first and last flags let bubbles group runs of entries. Events use a fixed fallback name
    // when state has no character.
    when (val line = items[i]) {
        is ChatLine.Day -> DayPill(line.label)
        is ChatLine.Item -> when (val e = line.entry) {
            is Entry.User -> UserBubble(e, line.last, zone)
            is Entry.Character -> CharacterBubble(
                e, state.character, line.first, line.last, baseUrl, zone, affinityOn,
            )

            is Entry.Event ->
                EventLine(e, state.character?.name ?: "她", line.last, baseUrl, zone, affinityOn)
        }
    }
}
