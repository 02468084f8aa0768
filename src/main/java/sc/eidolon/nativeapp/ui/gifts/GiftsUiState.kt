/*
 * Holds one immutable snapshot of the gifts screen: the loaded data, the chosen giver and gift,
 * busy flags for draw, give and reset, and one-shot notices. The derived properties and lookups
 * match stored ids against the loaded lists on each read, so a stale id yields null, zero or the
 * raw id instead of failing.
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.BackpackItem
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.DrawOutcome
import sc.eidolon.nativeapp.model.GiftCategory
import sc.eidolon.nativeapp.model.GiftCharacter
import sc.eidolon.nativeapp.model.GiftInfo
import sc.eidolon.nativeapp.model.GiftState

data class GiftsUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,

    val catalog: List<GiftInfo> = emptyList(),
    val giftState: GiftState? = null,
    val characters: List<Character> = emptyList(),

    /** Chosen giver and gift to distribute. */
    val pickedCharacterId: String? = null,
    val selectedGiftId: String? = null,

    val drawing: Boolean = false,
    val drawResult: DrawOutcome? = null,
    val drawError: String? = null,

    val giving: Boolean = false,
    val resetting: Boolean = false,
    val notice: String? = null,
    val justDoneTasks: Set<String> = emptySet(),

    val selectedCategory: GiftCategory? = null,
) {
    /** True when the gift state is loaded and not open. */
    val closed: Boolean get() = giftState != null && !giftState.open

    /**
     * Both are resolved on every read, so an id missing from the current list gives null, for
     * example after a reload drops that entry.
     */
    val pickedCharacter: Character? get() = characters.firstOrNull { it.id == pickedCharacterId }
    val selectedGift: GiftInfo? get() = catalog.firstOrNull { it.id == selectedGiftId }

    /** Backpack gifts × category filter, in catalog order. */
    val filteredGifts: List<GiftInfo>
        get() {
            // Only membership counts here: a backpack entry keeps its gift in the list whatever
            // its count, and with no state loaded the list is empty.
            val owned = giftState?.backpack?.associateBy { it.giftId } ?: emptyMap()
            return catalog.filter { g ->
                g.id in owned && (selectedCategory == null || g.category == selectedCategory)
            }
        }

    fun countOf(giftId: String): Int =
        giftState?.backpack?.firstOrNull { it.giftId == giftId }?.count ?: 0

    fun giftCharacter(characterId: String): GiftCharacter? =
        giftState?.characters?.firstOrNull { it.id == characterId }

    /**
     * Falls back to the raw id, so notices still read when the character list failed to load.
     */
    fun characterName(id: String): String =
        characters.firstOrNull { it.id == id }?.name ?: id
}
