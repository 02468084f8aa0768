/*
 * Captures a nullable character, a nullable gift state, the UI state, the base URL, the current
 * instant, the zone and seven callbacks, and serves as a function of LazyListScope. Its fields are
 * in a different order from the other screen lambdas. Because the arguments go by name, that order
 * does not have to match giftsScreenItems.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyListScope
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.GiftState

internal class GiftsScreenItemsLambda(
    private val character: Character?,
    private val gifts: GiftState?,
    private val state: GiftsUiState,
    private val baseUrl: String,
    private val onClearPicked: () -> Unit,
    private val now: Instant,
    private val zone: ZoneId,
    private val onDraw: (all: Boolean) -> Unit,
    private val onOpenConversations: () -> Unit,
    private val onPickGiftForTask: () -> Unit,
    private val onUseReset: () -> Unit,
    private val onOpenGive: (String) -> Unit,
    private val onSelectCharacter: (String) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * The received LazyListScope is forwarded as the named scope argument, together with every
     * captured value.
     */
    override fun invoke(scope: LazyListScope) =
        giftsScreenItems(character = character, gifts = gifts, state = state, baseUrl = baseUrl, onClearPicked = onClearPicked, now = now, zone = zone, onDraw = onDraw, onOpenConversations = onOpenConversations, onPickGiftForTask = onPickGiftForTask, onUseReset = onUseReset, onOpenGive = onOpenGive, onSelectCharacter = onSelectCharacter, scope = scope)
}
