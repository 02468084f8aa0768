package sc.eidolon.nativeapp.ui.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import sc.eidolon.nativeapp.model.Outfit
import sc.eidolon.nativeapp.model.OutfitCard

/** 衣装列表中按下标渲染一张衣装卡。 */
@Suppress("FunctionName")
internal fun CallScreenOutfitItem(
    items: List<OutfitCard>,
    selected: Outfit?,
    accent: Color,
    onSelect: (Outfit) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val card = items[index]
    OutfitCardRow(card, selected, accent, onSelect)
}
