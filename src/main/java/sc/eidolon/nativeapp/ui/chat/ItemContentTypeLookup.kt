/*
 * Turns a per-line content-type function into a lookup by index that reads items[i] on each call.
 */
package sc.eidolon.nativeapp.ui.chat

import sc.eidolon.nativeapp.model.ChatLine

private class ItemContentTypeLookup(
    private val contentType: (ChatLine) -> Any?,
    private val items: List<ChatLine>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
