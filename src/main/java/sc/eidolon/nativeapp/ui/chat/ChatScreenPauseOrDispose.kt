/*
 * Supplies the result a resume/pause lifecycle effect must return, with a pause-or-dispose step
 * that does nothing.
 */
package sc.eidolon.nativeapp.ui.chat

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class ChatScreenPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
