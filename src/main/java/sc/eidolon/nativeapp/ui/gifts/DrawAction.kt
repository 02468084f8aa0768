package sc.eidolon.nativeapp.ui.gifts

/** Forwards a draw request to [GiftsViewModel.draw]. */
private class DrawAction(private val vm: GiftsViewModel) : (Boolean) -> Unit {
    /**
     * The all flag is passed to draw unchanged; this class adds no behaviour of its own.
     */
    override fun invoke(all: Boolean) = vm.draw(all)
}
