package sc.eidolon.nativeapp.ui.call

/** Maps an item index to the key of that item. */
internal class OutfitSheetItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
