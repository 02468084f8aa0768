/*
 * A no-argument callback that calls onOpenGive with the held gift's id.
 */
package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.GiftInfo

internal class GiftsBodyGiveOpener(
    private val onOpenGive: (String) -> Unit,
    private val gift: GiftInfo,
) : () -> Unit {
    override fun invoke() = onOpenGive(gift.id)
}
