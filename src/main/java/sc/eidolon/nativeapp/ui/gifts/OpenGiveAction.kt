package sc.eidolon.nativeapp.ui.gifts

/** Opens the give flow for the gift with the given id. */
private class OpenGiveAction(private val vm: GiftsViewModel) : (String) -> Unit {
    /**
     * The gift id is forwarded unchanged to openGive.
     */
    override fun invoke(giftId: String) = vm.openGive(giftId)
}
