package sc.eidolon.nativeapp.ui.chat

/** Like [String.take], but counts code points rather than UTF-16 units. */
private fun String.takeCodePoints(max: Int): String {
    // Returns the same instance when short enough; surrogate pairs never split.
    if (codePointCount(0, length) <= max) return this
    return substring(0, offsetByCodePoints(0, max))
}
