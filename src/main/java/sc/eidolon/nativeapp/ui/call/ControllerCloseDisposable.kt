/*
 * When the Compose effect that returned this result leaves composition, the given CallController
 * is closed.
 */
package sc.eidolon.nativeapp.ui.call

import androidx.compose.runtime.DisposableEffectResult

internal class ControllerCloseDisposable(
    private val controller: CallController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.close()
    }
}
