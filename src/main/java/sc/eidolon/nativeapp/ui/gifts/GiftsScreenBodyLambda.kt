/*
 * Captures the screen state, the base URL, the current instant, the zone, seven callbacks and a
 * modifier so that GiftsScreenBody can be used as a composable function value with no arguments.
 * Nothing is computed here. Each invoke forwards every captured value by name, so the order of the
 * fields does not have to match the order of the parameters.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.ZoneId

internal class GiftsScreenBodyLambda(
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
        GiftsScreenBody(state = state, baseUrl = baseUrl, now = now, zone = zone, onDraw = onDraw, onClearPicked = onClearPicked, onOpenGive = onOpenGive, onSelectCharacter = onSelectCharacter, onOpenConversations = onOpenConversations, onPickGiftForTask = onPickGiftForTask, onUseReset = onUseReset, modifier = modifier)
}
