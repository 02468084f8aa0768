/*
 * Returned from a DisposableEffect so that leaving composition restores keepScreenOn to the value
 * captured beforehand.
 */
package sc.eidolon.nativeapp.ui.call

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Restores the view's previous keep-screen-on flag. */
internal class KeepScreenOnDisposable(
    private val view: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
