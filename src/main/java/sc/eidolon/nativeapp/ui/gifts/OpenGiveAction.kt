package sc.eidolon.nativeapp.ui.gifts

/** Opens the give flow for the gift with the given id. */
private class OpenGiveAction(private val vm: GiftsViewModel) : (String) -> Unit {
    /**
     * The code argument is forwarded unchanged to openGive as the gift's id.
     */
    override fun invoke(code: String) = vm.openGive(code)
}
