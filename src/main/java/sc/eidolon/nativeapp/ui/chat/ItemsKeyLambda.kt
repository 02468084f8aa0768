/*
 * Adapts a per-item key function to index-based lookup over items.
 */
package sc.eidolon.nativeapp.ui.chat

internal class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
