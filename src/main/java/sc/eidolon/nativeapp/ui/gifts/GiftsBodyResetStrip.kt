package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.GiftState

/**
 * Combines two sources. resetCards and resettable come from gifts, while characters and the
 * resetting flag come from state.
 */
internal class GiftsBodyResetStrip(
    private val gifts: GiftState,
    private val state: GiftsUiState,
    private val baseUrl: String,
    private val onUseReset: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) =
        ResetCardStrip(resetCards = gifts.resetCards, resettable = gifts.resettable, characters = state.characters, baseUrl = baseUrl, resetting = state.resetting, onUseReset = onUseReset)
}
