/*
 * Key function that returns null for every item, whatever it is.
 */
package sc.eidolon.nativeapp.ui.chat

internal object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
