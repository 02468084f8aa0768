package sc.eidolon.nativeapp.ui.call

import ai.pipecat.client.PipecatClient
import ai.pipecat.client.PipecatClientOptions
import ai.pipecat.client.PipecatEventCallbacks
import ai.pipecat.client.result.RTVIException
import ai.pipecat.client.small_webrtc_transport.IceConfig
import ai.pipecat.client.small_webrtc_transport.IceServer
import ai.pipecat.client.small_webrtc_transport.SmallWebRTCTransport
import ai.pipecat.client.small_webrtc_transport.SmallWebRTCTransportConnectParams
import ai.pipecat.client.types.APIRequest
import ai.pipecat.client.types.BotReadyData
import ai.pipecat.client.types.Participant
import ai.pipecat.client.types.Transcript
import ai.pipecat.client.types.TransportState
import ai.pipecat.client.types.Value

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import okhttp3.HttpUrl.Companion.toHttpUrl

import sc.eidolon.nativeapp.core.eidolonJson
import sc.eidolon.nativeapp.data.api.CallEvent
import sc.eidolon.nativeapp.data.api.CallEventParser
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.api.RequestHeaders
import sc.eidolon.nativeapp.data.local.AccessStore
import sc.eidolon.nativeapp.data.local.CookieStore
import sc.eidolon.nativeapp.data.local.OwnKeysStore
import sc.eidolon.nativeapp.data.local.PreferencesStore
import sc.eidolon.nativeapp.data.local.ServerState
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules

/**
 * One voice call: Pipecat SmallWebRTC against the server's `/api/offer`
 * handshake, plus the `hang-up` client message the server understands. The
 * phone is put in `MODE_IN_COMMUNICATION` for the call's lifetime (restored on
 * release).
 *
 * Transport-only disconnects reconnect once inside the same 小电话 session so one
 * dropped WebRTC leg does not strand the UI. Server `call_ended` stays terminal.
 */
class CallController(
    private val context: Context,
    private val api: EidolonApi,
    private val prefs: PreferencesStore,
    private val ownKeys: OwnKeysStore,
    private val cookies: CookieStore,
    private val serverState: ServerState,
    private val access: AccessStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main = Handler(Looper.getMainLooper())
    private val audioManager = context.getSystemService(AudioManager::class.java)

    private var client: PipecatClient<SmallWebRTCTransport, SmallWebRTCTransportConnectParams>? = null
    private var transport: SmallWebRTCTransport? = null
    private var focusRequest: AudioFocusRequest? = null
    private var conversationId: String? = null

    /** Reconnects tried after a mid-call drop; only one is allowed per call. */
    private var reconnectAttempts = 0

    /** Set while [dropped] has a reconnect pending, so further drop callbacks
     *  don't schedule another one. */
    private var reconnecting = false

    private var ready = false

    /** Bumped for each `start()` / reconnect attempt. Callbacks from an older
     *  PipecatClient (still tearing down after we swapped in a new one) must not
     *  flip `ready` or act on the live leg. */
    private var generation = 0

    /** [ready] latched — the current leg has connected at least once (for reconnect). */
    private var everConnected = false

    /** 连接超时 — started once the offer is sent, cancelled once bot-ready lands.
     *  Without this, a 拨号 that never resolves would leave the call stuck on
     *  拨号中 forever instead of ever erroring out. */
    private var connectTimeout: Job? = null

    /** Set once the call has ended or failed (server `call_ended`/error, connect
     *  timeout, start failure, release). Checked by [dropped] so a following
     *  transport drop doesn't trigger a reconnect. */
    private var callOver = false

    // set while we're tearing down deliberately so a `Disconnected` callback that
    // follows isn't treated as a mid-call drop to reconnect; the rest guard emits
    private var hungUp = false
    private var released = false
    private var closing = false

    fun start(conversationId: String, listener: CallListener) {
        if (released) return
        this.conversationId = conversationId
        // Per-call state is reset for a new call. `released` is never reset, so a released
        // controller cannot be restarted.
        reconnectAttempts = 0
        everConnected = false
        callOver = false
        hungUp = false
        launchStart(conversationId, listener, reconnect = false)
    }

    private fun launchStart(conversationId: String, listener: CallListener, reconnect: Boolean) {
        // Each attempt takes a fresh generation number that its callbacks capture, so a leg that
        // is still tearing down after a reconnect cannot change state or notify the listener for
        // the new leg.
        val gen = ++generation
        scope.launch {
            if (reconnect) listener.onReconnecting() else listener.onDialing()
            try {
                val base = serverState.url?.trimEnd('/') ?: error("没有设置服务器地址")
                val userId = prefs.userId() ?: error("请先登录")
                // Only the call-relevant part of the stored own keys is sent.
                val ownKeys = OwnKeysRules.callOnly(ownKeys.load(userId))
                // Fetch TURN/ICE credentials.
                val setup = api.callSetup(
                    conversationId,
                    OwnKeysRules.callServices(ownKeys),
                )
                // The credential fetch suspends, so the controller may have been released
                // meanwhile. Continuing would build a transport that nothing ever releases.
                if (released) return@launch // torn down while we were fetching credentials

                val ice = setup.iceServers.map { IceServer(it.urls, it.username, it.credential) }
                val iceConfig = IceConfig(ice)
                val smallWebRtc = SmallWebRTCTransport(context, iceConfig)

                val callbacks = object : PipecatEventCallbacks() {
                    override fun onBotReady(data: BotReadyData) {
                        if (gen != generation) return
                        ready = true
                        everConnected = true
                        connectTimeout?.cancel()
                        post { listener.onConnected(setup.maxCallSeconds, setup.callExempt) }
                    }

                    override fun onBotStartedSpeaking() {
                        if (gen != generation) return
                        post { listener.onSpeaking(true) }
                    }

                    override fun onBotStoppedSpeaking() {
                        if (gen != generation) return
                        post { listener.onSpeaking(false) }
                    }

                    override fun onUserTranscript(data: Transcript) {
                        if (gen != generation) return
                        // A final transcript clears the live "hearing" text. Interim transcripts
                        // show the partial text.
                        post { listener.onHearing(if (data.final) "" else data.text) }
                    }

                    override fun onServerMessage(message: Value) {
                        if (gen != generation) return
                        val json = runCatching {
                            eidolonJson.encodeToString(Value.serializer(), message)
                        }.getOrNull() ?: return
                        val event = CallEventParser.parse(json) ?: return
                        // A server end or error makes the call terminal, so the transport drop
                        // that usually follows must not trigger a reconnect.
                        if (event is CallEvent.Ended || event is CallEvent.Error) callOver = true
                        post { listener.onEvent(event) }
                    }

                    override fun onBackendError(message: String) {
                        if (gen != generation) return
                        callOver = true
                        post { listener.onError(message.ifBlank { "通话服务出错了" }) }
                    }

                    // Bot leave, transport Disconnected/Error, and client disconnect can all fire
                    // for one drop. [dropped] deduplicates them on the main thread.
                    override fun onBotDisconnected(participant: Participant) {
                        dropped(listener, gen)
                    }

                    override fun onTransportStateChanged(state: TransportState) {
                        when (state) {
                            TransportState.Disconnected, TransportState.Error -> dropped(listener, gen)
                            else -> Unit
                        }
                    }

                    override fun onDisconnected() {
                        dropped(listener, gen)
                    }
                }

                val options = PipecatClientOptions(
                    callbacks = callbacks,
                    enableMic = true,
                    enableCam = false,
                )
                val pipecatClient = PipecatClient(smallWebRtc, options)
                client = pipecatClient
                transport = smallWebRtc

                val connectPayload = CallRequestData(
                    conversationId = conversationId,
                    muted = false,
                    quality = "standard",
                    ownKeys = ownKeys,
                )
                // Round-trips through a JsonElement to turn the serializable payload into the
                // Pipecat `Value` that APIRequest expects.
                val requestData = eidolonJson.encodeToJsonElement(
                    CallRequestData.serializer(),
                    connectPayload,
                ).let { eidolonJson.decodeFromJsonElement(Value.serializer(), it) }

                val headers = requestHeaders(base)
                takeAudioFocus()
                pipecatClient.connect(
                    SmallWebRTCTransportConnectParams(
                        APIRequest(
                            "$base/api/offer",
                            requestData,
                            headers,
                            60_000L,
                        ),
                        iceConfig,
                    ),
                ).await()

                // A 拨号 that doesn't reach bot-ready in time is an error, not a forever-spinner.
                connectTimeout = scope.launch {
                    // The timer starts only after the offer request completes, so a slow offer is
                    // bounded by the request timeout, not by these 30 s. `ready` is reset by
                    // releaseConnection, so it reflects only the current leg.
                    delay(30_000)
                    if (!ready) {
                        callOver = true
                        post { listener.onError("接通超时，请检查网络后重试") }
                        disconnectQuietly()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so scope cancellation still works and is not reported
                // to the user as a failed call.
                throw e
            } catch (e: Throwable) {
                Log.e("EidolonCall", "call start failed", e)
                callOver = true
                val raw = when {
                    // A wrapped cause is preferred because its message is more specific than the
                    // RTVIException's own text.
                    e is RTVIException -> e.error.exception?.message ?: e.message
                    else -> e.message
                }
                val msg = when {
                    raw == null -> "无法接通，请稍后再试"
                    raw.contains("Failed to connect to LLM") ->
                        "无法建立语音连接，请检查网络或 TURN 配置"
                    else -> raw
                }
                listener.onError(msg)
                disconnectQuietly()
            }
        }
    }

    fun setMuted(muted: Boolean) {
        // The mic is enabled when not muted, which is why the flag is inverted.
        client?.enableMic(!muted)
    }

    /** Speaker on → speakerphone; off → in-call earpiece (quiet). */
    fun setSpeaker(on: Boolean) {
        val device = if (on) {
            SmallWebRTCTransport.AudioDevices.speakerphone.id
        } else {
            SmallWebRTCTransport.AudioDevices.earpiece.id
        }
        client?.updateMic(device)
    }

    /** Polite hang-up: tell the server, then tear down locally. */
    suspend fun hangUp() {
        // `closing` makes repeated hang-ups a no-op. `hungUp` is set before disconnect so the
        // resulting Disconnected callback is not taken for a mid-call drop.
        if (closing) return
        closing = true
        hungUp = true
        connectTimeout?.cancel()
        connectTimeout = null
        client?.let {
            runCatching { it.sendClientMessage("hang-up", Value.Null) }
            delay(150) // let the message reach the wire before tearing down
            runCatching { it.disconnect().await() }
        }
        release()
    }

    fun close() {
        // Fire-and-forget wrapper for callers that cannot suspend. It runs on the main-thread
        // scope.
        scope.launch { hangUp() }
    }

    /** Idempotent final teardown — drops audio routing/focus and releases the
     *  Pipecat client and SmallWebRTC transport exactly once. */
    fun release() {
        if (released) return
        released = true
        // Marks the call over so that drop callbacks fired by the release do not schedule a
        // reconnect.
        callOver = true
        dropAudioFocus()
        releaseConnection()
    }

    private fun releaseConnection() {
        connectTimeout?.cancel()
        connectTimeout = null
        // Each release is wrapped separately so that a failure in the client release still lets
        // the transport release run.
        runCatching { client?.release() }
        runCatching { transport?.release() }
        client = null
        transport = null
        ready = false
    }

    private fun dropped(listener: CallListener, gen: Int) {
        main.post {
            if (gen != generation) return@post // stale callback from a torn-down leg
            // A leg that never reached bot-ready is not reconnected; its failure is reported by
            // the start error path or the connect timeout. A drop during a deliberate hang-up,
            // after the call ended, or while a reconnect is already pending is also ignored.
            if (hungUp || released || closing || callOver || reconnecting || !everConnected) return@post
            // Only one reconnect is allowed per call, so a second drop ends the call.
            if (reconnectAttempts >= 1) {
                listener.onEnded("连接已中断")
                return@post
            }
            reconnectAttempts += 1
            reconnecting = true
            // Releasing the dead leg below fires more drop callbacks that still carry the current
            // generation. Clearing this flag, along with `reconnecting`, makes them return early
            // instead of counting as a second drop.
            everConnected = false
            // Stop the dead leg before rejoining.
            releaseConnection()
            listener.onReconnecting()
            scope.launch {
                delay(1_000)
                if (hungUp || released) return@launch
                // Cleared just before the new attempt so that a drop on the rejoined leg can still
                // be handled. The attempt counter stays at 1, which means such a drop ends the
                // call.
                reconnecting = false
                val id = conversationId ?: return@launch
                launchStart(id, listener, reconnect = true)
            }
        }
    }

    /** Best-effort transport disconnect after a failure — never reports an
     *  error, the caller already did. */
    private fun disconnectQuietly() {
        scope.launch {
            runCatching { client?.disconnect()?.await() }
            release()
        }
    }

    private fun post(block: () -> Unit) {
        // Listener updates queued after release are dropped, so the UI gets nothing once teardown
        // has happened.
        main.post { if (!released) block() }
    }

    // Voice-communication routing: `MODE_IN_COMMUNICATION` tells the OS this is
    // a call for the audio stack. Dropped again in [release] so the app behaves
    // like a normal app afterward.
    private fun takeAudioFocus() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener { }
            .build()
        // Non-null here because it was assigned just above.
        audioManager.requestAudioFocus(focusRequest!!)
        // The mode is switched only after focus is requested. dropAudioFocus restores MODE_NORMAL
        // and turns speakerphone off.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    private fun dropAudioFocus() {
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
        runCatching {
            audioManager.mode = AudioManager.MODE_NORMAL
            // The speaker route chosen during the call is cleared so it does not persist into
            // normal playback.
            audioManager.isSpeakerphoneOn = false
        }
    }

    private fun requestHeaders(base: String): Map<String, String> {
        val url = base.toHttpUrl()
        val cookieHeader = cookies.loadForRequest(url)
            .joinToString("; ") { "${it.name}=${it.value}" }
        return buildMap {
            // The Cookie header is omitted entirely when no cookies match the server URL, rather
            // than sent empty.
            if (cookieHeader.isNotEmpty()) put("Cookie", cookieHeader)
            put("Origin", RequestHeaders.originFor(base))
            put("X-Timezone", RequestHeaders.timezone())
            put("Accept", "application/json")
            // The access id/secret pair and Basic auth are added only when RequestHeaders returns
            // a value for this server.
            RequestHeaders.accessHeaders(base, url, access.current())?.let { pair ->
                put("CF-Access-Client-Id", pair.first)
                put("CF-Access-Client-Secret", pair.second)
            }
            RequestHeaders.basicAuthHeader(base, url, access.currentBasic())
                ?.let { put("Authorization", it) }
        }
    }

    @Serializable
    private data class CallRequestData(
        @SerialName("conversation_id") val conversationId: String,
        val muted: Boolean,
        val quality: String,
        @SerialName("own_keys") val ownKeys: OwnKeysRequest? = null,
    )
}
