/*
 * Binds gift state, the current instant, the zone and the draw callback so that a lazy list item
 * can render DrawCard.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.Instant
import java.time.ZoneId
import sc.eidolon.nativeapp.model.GiftState

internal class GiftsBodyDrawCard(
    private val gifts: GiftState,
    private val now: Instant,
    private val zone: ZoneId,
    private val state: GiftsUiState,
    private val onDraw: (all: Boolean) -> Unit,
) {
    /**
     * The drawing flag is read from state at each invoke; onDraw takes a Boolean named all.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = DrawCard(gifts = gifts, now = now, zone = zone, drawing = state.drawing, onDraw = onDraw)
}
