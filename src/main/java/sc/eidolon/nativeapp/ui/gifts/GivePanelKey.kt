/*
 * Turns a per-character key function into an index-based one, resolving each index through
 * characters.
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.Character

private class GivePanelKey(
    private val key: (Character) -> Any,
    private val characters: List<Character>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(characters[index])
}
