package sc.eidolon.nativeapp.ui.call

/** Maps an item index to the content type of that item. */
internal class OutfitSheetItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key mapper; contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
