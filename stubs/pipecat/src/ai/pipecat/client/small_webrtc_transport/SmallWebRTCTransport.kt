/*
 * Stand-in for the voice-call client library (stubs/pipecat). The audio device and WebRTC are
 * not rebuilt: the transport holds the ICE configuration and the audio routes the app picks from.
 */
package ai.pipecat.client.small_webrtc_transport

import ai.pipecat.client.types.APIRequest
import ai.pipecat.client.transport.Transport
import android.content.Context

class IceServer(val urls: List<String>, val username: String? = null, val credential: String? = null)

class IceConfig(val iceServers: List<IceServer>)

class SmallWebRTCTransportConnectParams(val webrtcRequestParams: APIRequest, val iceConfig: IceConfig? = null)

class SmallWebRTCTransport(val context: Context, val iceConfig: IceConfig?) : Transport<SmallWebRTCTransportConnectParams>() {
    class AudioDevice(val id: String)

    object AudioDevices {
        val speakerphone = AudioDevice("speakerphone")
        val earpiece = AudioDevice("earpiece")
    }

    var released = false
        private set

    override fun release() {
        released = true
    }
}
