/*
 * Binds the picked character, which may be null and is passed on unchanged, with baseUrl and a
 * clear callback so that a lazy list item can render PickedBanner.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import sc.eidolon.nativeapp.model.Character

internal class GiftsBodyPickedBanner(
    private val picked: Character?,
    private val baseUrl: String,
    private val onClearPicked: () -> Unit,
) {
    /**
     * onClearPicked is handed to the banner as its onClear parameter.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) = PickedBanner(picked = picked, baseUrl = baseUrl, onClear = onClearPicked)
}
