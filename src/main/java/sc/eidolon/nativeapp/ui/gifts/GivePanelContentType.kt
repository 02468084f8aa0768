/*
 * Adapts a per-character content-type lambda to an index-based one by looking up
 * characters[index].
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.Character

private class GivePanelContentType(
    private val contentType: (Character) -> Any?,
    private val characters: List<Character>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(characters[index])
}
