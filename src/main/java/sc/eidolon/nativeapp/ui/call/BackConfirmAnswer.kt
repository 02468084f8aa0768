package sc.eidolon.nativeapp.ui.call

import androidx.compose.runtime.MutableState

/** Hands the back confirmation's answer on to the call screen. */
internal class BackConfirmAnswer(
    private val controller: CallController,
    private val tag: String,
    private val listener: CallListener,
    private val hangingUp: MutableState<Boolean>,
    private val backConfirm: MutableState<Boolean>,
    private val hangUpMessage: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * Forwards every captured value plus ok to onBackConfirmAnswer unchanged; this class holds no
     * logic of its own.
     */
    override fun invoke(ok: Boolean) {
        onBackConfirmAnswer(controller, tag, listener, hangingUp, backConfirm, hangUpMessage, ok)
    }
}
