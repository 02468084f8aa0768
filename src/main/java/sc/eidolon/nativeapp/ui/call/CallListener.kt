package sc.eidolon.nativeapp.ui.call

import sc.eidolon.nativeapp.data.api.CallEvent

/**
 * Callbacks fired as a call progresses.
 */
interface CallListener {
    fun onDialing()
    /** The call is connected. */
    fun onConnected(maxSeconds: Int?, exempt: Boolean)
    /** The connection dropped and is reconnecting. */
    fun onReconnecting()
    /** Text of what was heard. */
    fun onHearing(text: String)
    fun onEvent(event: CallEvent)
    /**
     * The flag says whether speaking has started or stopped, so one callback covers both changes.
     */
    fun onSpeaking(speaking: Boolean)
    fun onEnded(message: String)
    fun onError(message: String)
}
