package sc.eidolon.nativeapp.ui.call

/** Default content type: none for every item. */
internal object OutfitSheetNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
