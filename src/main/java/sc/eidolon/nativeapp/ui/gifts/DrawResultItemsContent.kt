package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.DrawItem

/**
 * Renders the card for items[index]. The catalog is read from the held state on each invoke.
 */
internal class DrawResultItemsContent(
    private val items: List<DrawItem>,
    private val state: GiftsUiState,
    private val baseUrl: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        DrawItemCard(item = item, catalog = state.catalog, baseUrl = baseUrl)
    }
}
