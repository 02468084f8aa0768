/*
 * Turns a per-item content-type function into an index-based one by reading items[index] on each
 * call.
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.DrawItem

private class DrawResultItemsContentType(
    private val contentType: (DrawItem) -> String?,
    private val items: List<DrawItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
