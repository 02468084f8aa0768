/*
 * Draws one recipient tile per grid index for the give panel, matching each character to its
 * gift-state entry by id and writing the clicked character's id into a shared selection state that
 * drives which tile is highlighted.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.GiftCharacter
import sc.eidolon.nativeapp.model.GiftState

/** Grid item content of the give panel: one recipient tile per character. */
class GivePanelItemContent(
    private val items: List<Character>,
    private val status: GiftState?,
    private val baseUrl: String,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Null when status or its character list is missing, or no id matches; with duplicate ids
        // the first entry wins.
        val follow: GiftCharacter? = status?.characters?.firstOrNull { it.id == item.id }
        // The click lambda is remembered per selection state and item, so it is rebuilt only when
        // either changes.
        RecipientTile(
            character = item,
            baseUrl = baseUrl,
            follow = follow,
            selected = selected.value == item.id,
            onClick = remember(selected, item) {
                { selected.value = item.id }
            },
        )
    }
}
