package sc.eidolon.nativeapp.data.api

import kotlinx.serialization.Serializable

/** Call setup: ICE servers, optional maximum call length in seconds, and the
 *  `callExempt` flag. */
@Serializable
data class CallSetupDto(
    val iceServers: List<CallIceServerDto> = emptyList(),
    val maxCallSeconds: Int? = null,
    val callExempt: Boolean = false,
)
