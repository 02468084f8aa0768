package sc.eidolon.nativeapp.ui.call

import androidx.compose.runtime.MutableState

/** Hands the outcome of a call-back request on to the call screen. */
internal class CallScreenLambda2(
    private val controller: CallController,
    private val tag: String,
    private val listener: Any,
    private val callbackBusy: MutableState<Boolean>,
    private val backConfirm: MutableState<Boolean>,
    private val callbackMessage: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * Forwards every captured value plus ok to onCallbackResult unchanged; this class holds no
     * logic of its own.
     */
    override fun invoke(ok: Boolean) {
        onCallbackResult(controller, tag, listener, callbackBusy, backConfirm, callbackMessage, ok)
    }
}
