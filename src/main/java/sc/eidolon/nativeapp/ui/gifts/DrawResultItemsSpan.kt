/*
 * Adapts a span function over DrawItem to grid indices: invoke looks up items[index] and calls
 * span with the given span scope as receiver.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import sc.eidolon.nativeapp.model.DrawItem

private class DrawResultItemsSpan(
    private val span: LazyGridItemSpanScope.(DrawItem) -> GridItemSpan,
    private val items: List<DrawItem>,
) {
    operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span.invoke(scope, items[index])
}
