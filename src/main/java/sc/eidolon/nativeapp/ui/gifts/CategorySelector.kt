package sc.eidolon.nativeapp.ui.gifts

import sc.eidolon.nativeapp.model.GiftCategory

/** Forwards a category pick to [GiftsViewModel.selectCategory]. */
internal class CategorySelector(private val vm: GiftsViewModel) : (GiftCategory) -> Unit {
    /**
     * Implementing the function type lets an instance be passed directly as a category callback.
     */
    override fun invoke(category: GiftCategory) = vm.selectCategory(category)
}
