/*
 * Builds the chat header row from ChatState: the character's avatar and name, and under the name
 * either a past-conversation label or an affinity badge. All inputs arrive through the constructor
 * and are read during composition. Because `now.value` is read here, the badge recomposes whenever
 * that clock state changes. The badge's actions leave through callbacks: `onOpenGifts` with this
 * character id, and the view model together with the shared `showAchievements` flag.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.ui.components.CharacterAvatar

internal class HeaderContent(
    private val state: ChatState,
    private val avatarModifier: @Composable (String) -> Modifier,
    private val characterId: String,
    private val baseUrl: String,
    private val viewing: PastConversation?,
    private val zone: ZoneId,
    private val onOpenGifts: (String) -> Unit,
    private val vm: ChatViewModel,
    private val now: State<Instant>,
    private val showAchievements: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With no character loaded, the avatar is omitted and only the title remains. A
            // relative avatar path is appended to `baseUrl`, and a null path passes null.
            state.character?.let { c ->
                CharacterAvatar(
                    name = c.name,
                    color = c.color,
                    avatarUrl = c.avatarUrl?.let { baseUrl + it },
                    size = 32.dp,
                    modifier = avatarModifier(characterId),
                )
            }
            Column {
                Text(state.character?.name ?: "对话", style = MaterialTheme.typography.titleMedium)
                // While viewing a past conversation the badge is never shown, so gifts and
                // achievements are reachable only from the current chat.
                if (viewing != null) {
                    Text(
                        "历史对话",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Without an affinity status nothing renders under the name. The name and
                    // color fall back to defaults when the character is null, and `change` stays
                    // null unless an affinity cue exists.
                    state.affinity?.let { a ->
                        AffinityBadge(
                            name = state.character?.name ?: "她",
                            color = state.character?.color ?: "#7FB4FF",
                            status = a,
                            change = state.affinityCue?.change,
                            now = now.value,
                            zone = zone,
                            onGiveGift = { onOpenGifts(characterId) },
                            // 请求排行时懒加载成就并打开成就面板
                            onAchievements = {
                                vm.loadHerAchievements()
                                showAchievements.value = true
                            },
                        )
                    }
                }
            }
        }
    }
}
