/*
 * Adapts a per-character grid span function to the index-based span callback of a lazy grid,
 * looking up characters[index] and passing the span scope through unchanged.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import sc.eidolon.nativeapp.model.Character

private class GivePanelSpan(
    private val span: (LazyGridItemSpanScope, Character) -> GridItemSpan,
    private val characters: List<Character>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, characters[index])
}
