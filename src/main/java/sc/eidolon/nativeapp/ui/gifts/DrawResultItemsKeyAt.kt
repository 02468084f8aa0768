/*
 * Turns a per-item key function into an index-based one, reading items[index] when invoked.
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.DrawItem

private class DrawResultItemsKeyAt(
    private val key: (DrawItem) -> String?,
    private val items: List<DrawItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
