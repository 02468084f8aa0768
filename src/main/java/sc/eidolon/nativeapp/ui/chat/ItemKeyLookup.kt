/*
 * Turns a key function into a lookup by index that calls key(items[i]) on each call.
 */
package sc.eidolon.nativeapp.ui.chat

import sc.eidolon.nativeapp.model.ChatLine

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<ChatLine>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
