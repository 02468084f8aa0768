/*
 * Shows the gifts screen inside the given scaffold padding, choosing from GiftsUiState between a
 * loading view, an error with retry, a closed view and the full gifts body. User actions go to
 * GiftsViewModel method references, setting showResetState to true opens the reset prompt, and
 * nowState supplies the current time.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import sc.eidolon.nativeapp.ui.components.LoadingState
import sc.eidolon.nativeapp.ui.components.MessageState
import java.time.Instant
import java.time.ZoneId

internal class GiftsScreenContent(
    private val state: GiftsUiState,
    private val baseUrl: String,
    private val zone: ZoneId,
    private val vm: GiftsViewModel,
    private val onOpenConversations: () -> Unit,
    private val nowState: State<Instant>,
    private val showResetState: MutableState<Boolean>,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The loader shows only while no gift state exists, so a reload keeps loaded gifts
        // visible. The last GiftsBody callback opens giving for the first backpack gift and does
        // nothing when there is none.
        when {
            state.loading && state.giftState == null -> Box(Modifier.fillMaxSize().padding(padding)) { LoadingState("正在读取礼物") }
            state.giftState == null -> Box(Modifier.fillMaxSize().padding(padding)) { MessageState("礼物没能读取", state.error, "重试" to vm::load) }
            state.closed -> ClosedGifts(Modifier.fillMaxSize().padding(padding))
            else -> GiftsBody(state, baseUrl, nowState.value, zone, vm::draw, vm::clearPicked, vm::openGive, vm::pickCharacter, { showResetState.value = true }, onOpenConversations, { state.giftState?.backpack?.firstOrNull()?.giftId?.let(vm::openGive) }, Modifier.fillMaxSize().padding(padding))
        }
    }
}
