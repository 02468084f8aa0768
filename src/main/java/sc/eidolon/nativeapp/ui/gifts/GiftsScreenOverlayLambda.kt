/*
 * Captures the same state, base URL, current instant, zone, seven callbacks and modifier as the
 * body lambda, but forwards them to giftsScreenOverlay. As a composable function value with no
 * arguments, it can be passed where composable content is expected. Nothing is computed here, and
 * each invoke passes all captured values by name.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId

internal class GiftsScreenOverlayLambda(
    private val state: GiftsUiState,
    private val baseUrl: String,
    private val now: Instant,
    private val zone: ZoneId,
    private val onDraw: (all: Boolean) -> Unit,
    private val onClearPicked: () -> Unit,
    private val onOpenGive: (String) -> Unit,
    private val onSelectCharacter: (String) -> Unit,
    private val onOpenConversations: () -> Unit,
    private val onPickGiftForTask: () -> Unit,
    private val onUseReset: () -> Unit,
    private val modifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() =
        giftsScreenOverlay(state = state, baseUrl = baseUrl, now = now, zone = zone, onDraw = onDraw, onClearPicked = onClearPicked, onOpenGive = onOpenGive, onSelectCharacter = onSelectCharacter, onOpenConversations = onOpenConversations, onPickGiftForTask = onPickGiftForTask, onUseReset = onUseReset, modifier = modifier)
}
