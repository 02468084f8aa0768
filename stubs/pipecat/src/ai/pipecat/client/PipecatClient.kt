/*
 * Stand-in for the voice-call client library (stubs/pipecat), which no registry here serves.
 * Only the members CallController calls. No audio or WebRTC: connect posts the offer with the
 * request data and headers to the endpoint it is given, reports the transport states and bot-ready
 * from the answer, and hands the answer's server messages to onServerMessage; a client message
 * and disconnect go to the same endpoint with the call's pc_id. Callbacks and results arrive on
 * the main thread.
 */
package ai.pipecat.client

import ai.pipecat.client.result.Future
import ai.pipecat.client.result.RTVIError
import ai.pipecat.client.result.RTVIException
import ai.pipecat.client.transport.Transport
import ai.pipecat.client.small_webrtc_transport.SmallWebRTCTransportConnectParams
import ai.pipecat.client.types.APIRequest
import ai.pipecat.client.types.BotReadyData
import ai.pipecat.client.types.Participant
import ai.pipecat.client.types.Transcript
import ai.pipecat.client.types.TransportState
import ai.pipecat.client.types.Value
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

abstract class PipecatEventCallbacks {
    open fun onBotReady(data: BotReadyData) {}
    open fun onBotStartedSpeaking() {}
    open fun onBotStoppedSpeaking() {}
    open fun onUserTranscript(data: Transcript) {}
    open fun onServerMessage(message: Value) {}
    open fun onBackendError(message: String) {}
    open fun onBotDisconnected(participant: Participant) {}
    open fun onTransportStateChanged(state: TransportState) {}
    open fun onDisconnected() {}
}

class PipecatClientOptions(
    val callbacks: PipecatEventCallbacks,
    val enableMic: Boolean = true,
    val enableCam: Boolean = false,
)

class PipecatClient<T : Transport<P>, P : SmallWebRTCTransportConnectParams>(
    private val transport: T,
    private val options: PipecatClientOptions,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val callbacks get() = options.callbacks
    private var request: APIRequest? = null
    private var pcId: String? = null

    var micEnabled = options.enableMic
        private set
    var micDevice: String? = null
        private set

    fun connect(params: P): Future<Unit> = Future(scope.async {
        val request = params.webrtcRequestParams
        this@PipecatClient.request = request
        callbacks.onTransportStateChanged(TransportState.Connecting)
        val answer = try {
            // The sdp here is the fixed text "offer", while the library's client sends a real
            // WebRTC session description.
            post(request, JsonObject(mapOf("sdp" to JsonPrimitive("offer"), "type" to JsonPrimitive("offer"), "request_data" to request.requestData.element)))
        } catch (e: Exception) {
            callbacks.onTransportStateChanged(TransportState.Error)
            throw RTVIException(RTVIError(e.message ?: "offer failed", e))
        }
        pcId = (answer["pc_id"] as? JsonPrimitive)?.content
        callbacks.onTransportStateChanged(TransportState.Connected)
        callbacks.onTransportStateChanged(TransportState.Ready)
        // Bot-ready is reported as soon as the answer arrives, with version "stub", while the
        // library waits for the bot to send it.
        callbacks.onBotReady(BotReadyData(version = "stub"))
        deliver(answer)
    })

    fun sendClientMessage(msgType: String, data: Value = Value.Null): Future<Unit> = Future(scope.async {
        val request = request ?: return@async
        deliver(post(request, signal("client_message" to JsonPrimitive(msgType), "data" to data.element)))
    })

    fun disconnect(): Future<Unit> = Future(scope.async {
        val request = request ?: return@async
        this@PipecatClient.request = null
        runCatching { post(request, signal("disconnect" to JsonPrimitive(true))) }
        callbacks.onTransportStateChanged(TransportState.Disconnected)
        callbacks.onDisconnected()
    })

    fun enableMic(enable: Boolean) {
        // This only records the flag, while the library's client also turns the microphone track
        // on or off.
        micEnabled = enable
    }

    fun updateMic(micId: String) {
        micDevice = micId
    }

    fun release() {
        request = null
        transport.release()
    }

    private fun signal(vararg pairs: Pair<String, kotlinx.serialization.json.JsonElement>) =
        JsonObject(mapOf("pc_id" to JsonPrimitive(pcId.orEmpty())) + pairs)

    /** The server's messages for the call, in the answer's "messages" array. */
    private fun deliver(answer: JsonObject) {
        (answer["messages"] as? JsonArray)?.forEach { callbacks.onServerMessage(Value(it)) }
    }

    private suspend fun post(request: APIRequest, body: JsonObject): JsonObject = withContext(Dispatchers.IO) {
        val http = OkHttpClient.Builder().callTimeout(request.timeoutMs, TimeUnit.MILLISECONDS).build()
        val builder = Request.Builder().url(request.endpoint)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        request.headers.forEach { (k, v) -> builder.header(k, v) }
        http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val detail = runCatching { (Json.parseToJsonElement(text) as JsonObject)["detail"] as JsonPrimitive }.getOrNull()?.content
                throw IOException(detail ?: "offer refused (${response.code})")
            }
            runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
        }
    }
}
