/*
 * On disposal, releases any player held in the shared state, then sets the state to null so
 * nothing reuses the released player.
 */
package sc.eidolon.nativeapp.ui.call

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class OpenerPlayerDisposable(
    private val openerPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        openerPlayer.value?.release()
        openerPlayer.value = null
    }
}
