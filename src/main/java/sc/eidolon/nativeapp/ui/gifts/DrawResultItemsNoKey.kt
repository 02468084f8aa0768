/*
 * A function value that ignores its argument and returns null.
 */
package sc.eidolon.nativeapp.ui.gifts

private class DrawResultItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
