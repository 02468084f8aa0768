/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package sc.eidolon.nativeapp.ui.chat

internal class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
