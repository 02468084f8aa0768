package sc.eidolon.nativeapp.ui.gifts

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Result of a resume/pause lifecycle effect; its callback runs on pause and dispose alike.
 */
internal class GiftsPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing needs to be released on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
    }
}
