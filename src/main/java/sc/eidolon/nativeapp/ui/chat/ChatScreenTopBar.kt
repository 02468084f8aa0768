/*
 * Renders the chat screen's Material 3 top app bar. The title goes to ChatScreenTopBarTitle and
 * the navigation icon to ChatScreenTopBarNavigation, while this class draws the action icons
 * itself. The actions row reads ChatState and the viewing and cooling values to decide which
 * buttons appear, and routes clicks to the caller's callbacks or to ChatViewModel. Three
 * caller-owned MutableState flags are written here: menuOpen drives the overflow menu, while
 * showHistory and showAchievements are raised after the matching view-model load call. Plain
 * constructor values are fixed per instance, so only the State and MutableState holders can change
 * what one instance shows.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import sc.eidolon.nativeapp.R
import java.time.Instant
import java.time.ZoneId

/**
 * The chat screen's top app bar — title / nav / actions, built by
 * [ChatScreenTopBar]. The overflow [menuOpen] is hoisted by the caller.
 */
internal class ChatScreenTopBar(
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
    private val onBack: () -> Unit,
    private val actionsReady: Boolean,
    private val cooling: Boolean,
    private val onOpenCall: (String, String) -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val showHistory: MutableState<Boolean>,
) {
    /**
     * Must run inside composition because it emits TopAppBar and reads menuOpen.value, so toggling
     * that flag recomposes the bar.
     */
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                ChatScreenTopBarTitle(
                    state, avatarModifier, characterId, baseUrl, viewing,
                    zone, onOpenGifts, vm, now, showAchievements,
                )
            },
            navigationIcon = { ChatScreenTopBarNavigation(viewing, vm, onBack) },
            actions = {
                // Call — only on the live conversation, not once it ended or while cooling.
                if (actionsReady) {
                    // When actionsReady is false the whole actions slot stays empty, including the
                    // overflow menu. Otherwise the id is copied to a local val so the null check
                    // below can smart-cast it, and the click lambda captures that non-null value.
                    val conv = state.conversationId
                    // All five conditions must hold. For example, a live, not-ended conversation
                    // with a loaded character but a null conversationId still shows no Call
                    // button.
                    if (viewing == null && !state.ended && !cooling
                        && state.character != null && conv != null
                    ) {
                        // Uses the characterId and conversation id captured in this composition,
                        // not values re-read at tap time.
                        IconButton(onClick = { onOpenCall(characterId, conv) }) {
                            Icon(Icons.Filled.Call, stringResource(R.string.call_cta))
                        }
                    }
                    // Gift shop — only once the pair is paired (affinity exists).
                    if (viewing == null && state.affinity != null) {
                        // Unlike Call, this ignores ended, cooling and character, so the gift
                        // button stays visible after a live conversation has ended.
                        IconButton(onClick = { onOpenGifts(characterId) }) {
                            Icon(Icons.Filled.CardGiftcard, stringResource(R.string.gift_shop_cta))
                        }
                    }
                    // Overflow — new conversation + history + her achievements.
                    Box {
                        // Opening only sets the hoisted flag, which the DropdownMenu below reads
                        // back. The surrounding Box anchors the menu to this button.
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, stringResource(R.string.menu_cta))
                        }
                        // Dismissal only clears menuOpen. Each item also clears it before acting,
                        // so the menu closes whichever way it is left.
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            // Disabled while busy, while loading, or when the log has no entries.
                            // For example, an empty fresh chat offers nothing to reset.
                            val canNew = !state.busy && state.log.entries.isNotEmpty() &&
                                !state.loading
                            // When a past conversation is being viewed, backToCurrent runs before
                            // newConversation, so the reset happens after the view returns to the
                            // live conversation.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_new_conversation)) },
                                // New conversation = a fresh slate, so also
                                // leave any past-conversation view to the live one.
                                onClick = {
                                    menuOpen.value = false
                                    showHistory.value = false
                                    if (viewing != null) vm.backToCurrent()
                                    vm.newConversation()
                                },
                                enabled = canNew,
                            )
                            // History is always enabled, even while busy. loadHistory is called
                            // before showHistory is raised, so the panel opens with a load already
                            // requested.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.menu_history)) },
                                onClick = {
                                    menuOpen.value = false
                                    vm.loadHistory()
                                    showHistory.value = true
                                },
                            )
                            // Her achievements — only once paired (matches the
                            // pre-pairing short-circuit on the gift-shop button).
                            if (state.affinity != null) {
                                // Follows the same order as History: request her achievements,
                                // then raise showAchievements. Unlike the gift button, this item
                                // is not limited to viewing == null.
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.achievements_menu_her)) },
                                    onClick = {
                                        menuOpen.value = false
                                        vm.loadHerAchievements()
                                        showAchievements.value = true
                                    },
                                )
                            }
                        }
                    }
                }
            },
            // Empty insets: the bar takes no status-bar inset.
            windowInsets = androidx.compose.foundation.layout.WindowInsets(0, 0, 0, 0),
        )
    }
}
