package sc.eidolon.nativeapp.model

/** An ICE server for the WebRTC peer connection — a STUN/TURN `urls` list plus optional TURN credentials. */
data class CallIceServer(val urls: List<String>, val username: String? = null, val credential: String? = null)
