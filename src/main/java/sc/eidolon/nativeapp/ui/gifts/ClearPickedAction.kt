package sc.eidolon.nativeapp.ui.gifts

/** Clears the picked gifts. */
private class ClearPickedAction(private val vm: GiftsViewModel) : () -> Unit {
    /**
     * Implementing the function type lets an instance be passed directly as a no-argument
     * callback.
     */
    override fun invoke() = vm.clearPicked()
}
