/*
 * A function that ignores its argument and always returns null.
 */
package sc.eidolon.nativeapp.ui.gifts

private object GivePanelNullKey : (Any) -> Any? {
    override fun invoke(character: Any): Any? = null
}
