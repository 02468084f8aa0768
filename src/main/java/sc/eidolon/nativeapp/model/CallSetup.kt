package sc.eidolon.nativeapp.model

/** Call-setup payload — the ICE config, the hard cap in whole seconds (null = no cap), and whether this call is quota-exempt. */
data class CallSetup(val iceServers: List<CallIceServer> = emptyList(), val maxCallSeconds: Int? = null, val callExempt: Boolean = false)
