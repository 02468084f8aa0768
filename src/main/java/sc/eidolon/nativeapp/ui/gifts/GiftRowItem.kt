package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sc.eidolon.nativeapp.model.GiftInfo

/**
 * One grid row: up to three [GiftTile]s sharing the row equally. Empty slots
 * are filled with spacers of the same weight.
 */
internal class GiftRowItem(
    private val items: List<List<GiftInfo>>,
    private val state: GiftsUiState,
    private val baseUrl: String,
    private val onOpenGive: (GiftInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each row is expected to hold at most three gifts. With more, repeat gets a negative
            // count and adds no spacers, so the tiles shrink.
            val row = items[index]
            row.forEach { info ->
                GiftTile(
                    gift = info,
                    ownedCount = state.countOf(info.id),
                    baseUrl = baseUrl,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenGive(info) },
                )
            }
            // Pad short rows with spacers so every tile stays one third wide.
            repeat(3 - row.size) {
                // The spacer's weight matches each tile's weight, so a row of two tiles plus one
                // spacer keeps both tiles one third wide, in line with full rows.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
