/*
 * A content-type function that returns null for every item it is given.
 */
package sc.eidolon.nativeapp.ui.chat

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
