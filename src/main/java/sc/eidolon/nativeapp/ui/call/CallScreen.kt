package sc.eidolon.nativeapp.ui.call

import android.Manifest
import android.media.MediaPlayer
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.data.api.CallEvent
import sc.eidolon.nativeapp.model.Outfit
import sc.eidolon.nativeapp.model.OutfitCard
import sc.eidolon.nativeapp.ui.theme.Destructive
import sc.eidolon.nativeapp.ui.theme.herColors

private const val TAG = "EidolonCall"

private enum class CallPhase { Dialing, Connected, Reconnecting, Ended, Error }

/** A voice call with her: her stand over her background, the subtitles, and the call controls. */
@Composable
fun CallScreen(container: AppContainer, characterId: String, conversationId: String, onEnd: () -> Unit) {
    val character = remember(characterId) { container.characters.cached(characterId) }
    val accent = herColors(character?.color ?: "#7FB4FF").accent
    val baseUrl = container.session.serverUrl ?: ""
    val scope = rememberCoroutineScope()
    // A released controller can't start again: a retry takes a new one.
    var controller by remember { mutableStateOf(container.newCallController()) }
    var phase by remember { mutableStateOf(CallPhase.Dialing) }
    var notice by remember { mutableStateOf<String?>(null) }
    var connectedAt by remember { mutableStateOf<Instant?>(null) }
    var limit by remember { mutableStateOf<Int?>(null) }
    var hearing by remember { mutableStateOf("") }
    var muted by remember { mutableStateOf(false) }
    var speaker by remember { mutableStateOf(true) }
    val subtitles = remember { mutableStateMapOf<Pair<Int, String>, String>() }
    val backConfirm = remember { mutableStateOf(false) }
    val hangingUp = remember { mutableStateOf(false) }
    val hangUpMessage = remember { mutableStateOf<String?>(null) }
    val openerPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    var showOutfits by remember { mutableStateOf(false) }
    var outfits by remember { mutableStateOf<List<OutfitCard>>(emptyList()) }
    var outfit by remember { mutableStateOf(character?.stand?.defaultOutfit) }
    var standPhase by remember { mutableStateOf(StandPhase.Loading) }

    val listener = remember(controller) {
        object : CallListener {
            override fun onDialing() { phase = CallPhase.Dialing }
            override fun onConnected(maxSeconds: Int?, exempt: Boolean) {
                phase = CallPhase.Connected
                connectedAt = Instant.now()
                limit = maxSeconds
            }
            override fun onReconnecting() { phase = CallPhase.Reconnecting }
            override fun onHearing(text: String) { hearing = text }
            override fun onEvent(event: CallEvent) {
                when (event) {
                    is CallEvent.User -> {
                        hearing = ""
                        subtitles.clear()
                    }
                    is CallEvent.Delta -> {
                        val key = event.segment to event.lang
                        subtitles[key] = subtitles[key].orEmpty() + event.text
                    }
                    is CallEvent.Ended -> {
                        phase = CallPhase.Ended
                        notice = event.message.ifBlank { "通话结束了" }
                    }
                    is CallEvent.Error -> {
                        phase = CallPhase.Error
                        notice = event.message
                    }
                    is CallEvent.Emotion -> Unit
                }
            }
            override fun onSpeaking(speaking: Boolean) = Unit
            override fun onEnded(message: String) {
                phase = CallPhase.Ended
                notice = message
            }
            override fun onError(message: String) {
                phase = CallPhase.Error
                notice = message
            }
        }
    }

    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            controller.start(conversationId, listener)
        } else {
            phase = CallPhase.Error
            notice = "需要麦克风权限才能通话"
        }
    }
    LaunchedEffect(controller) { askMic.launch(Manifest.permission.RECORD_AUDIO) }
    DisposableEffect(controller) { ControllerCloseDisposable(controller) }
    val view = LocalView.current
    DisposableEffect(view) {
        val previous = view.keepScreenOn
        view.keepScreenOn = true
        KeepScreenOnDisposable(view, previous)
    }
    // Her opener line plays while the call is being put through.
    DisposableEffect(character?.callOpenerAudioUrl) {
        character?.callOpenerAudioUrl?.let { path ->
            openerPlayer.value = runCatching {
                MediaPlayer().apply {
                    setDataSource(if (path.startsWith("/")) baseUrl + path else path)
                    setOnPreparedListener { it.start() }
                    prepareAsync()
                }
            }.onFailure { Log.w(TAG, "opener audio", it) }.getOrNull()
        }
        OpenerPlayerDisposable(openerPlayer)
    }
    // The outfit saved for her last time, if it is still in her list.
    LaunchedEffect(characterId) {
        val stand = character?.stand ?: return@LaunchedEffect
        outfits = runCatching { container.outfits.list(stand) }.getOrDefault(emptyList())
        val saved = container.preferences.userId()?.let { container.outfitStore.load(it, characterId) }
        outfits.flatMap { it.outfits }.firstOrNull { it.id == saved }?.let { outfit = it }
    }
    val now by produceState(Instant.now(), phase) {
        while (phase == CallPhase.Connected) {
            value = Instant.now()
            delay(1_000)
        }
    }
    BackHandler(enabled = phase == CallPhase.Connected || phase == CallPhase.Dialing || phase == CallPhase.Reconnecting) {
        backConfirm.value = true
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        character?.backgroundUrl?.let {
            AsyncImage(model = baseUrl + it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        outfit?.let { o ->
            AsyncImage(
                model = resolve(baseUrl, o.url),
                contentDescription = character?.name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(top = 80.dp, bottom = 160.dp),
                onLoading = { standPhase = StandPhase.Loading },
                onSuccess = { standPhase = StandPhase.Ready },
                onError = { standPhase = StandPhase.Failed },
            )
        }
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(character?.name ?: "", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(
                when (phase) {
                    CallPhase.Dialing -> "拨号中…"
                    CallPhase.Connected -> elapsed(connectedAt, now) + (limit?.let { " / ${clock(it.toLong())}" } ?: "")
                    CallPhase.Reconnecting -> "重新连接中…"
                    CallPhase.Ended -> "通话结束"
                    CallPhase.Error -> "没能接通"
                },
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
            if (standPhase == StandPhase.Failed) {
                Text("立绘没能载入", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            }
            Box(Modifier.weight(1f))
            val ja = subtitles.keys.filter { it.second == "ja" }.sortedBy { it.first }.joinToString("") { subtitles[it].orEmpty() }
            val zh = subtitles.keys.filter { it.second == "zh" }.sortedBy { it.first }.joinToString("") { subtitles[it].orEmpty() }
            val error = notice.takeIf { phase == CallPhase.Error || phase == CallPhase.Ended }
            CallOpenerContent(
                error,
                ja.ifEmpty { character?.callOpenerJa.takeIf { phase == CallPhase.Dialing } },
                zh.ifEmpty { character?.callOpenerZh.takeIf { phase == CallPhase.Dialing } },
                hearing,
            )()
            hangUpMessage.value?.let { Text(it, color = Color.White, style = MaterialTheme.typography.labelSmall) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                when (phase) {
                    CallPhase.Ended -> TextButton(onClick = onEnd) { Text("返回", color = Color.White) }
                    CallPhase.Error -> {
                        TextButton(onClick = onEnd) { Text("返回", color = Color.White) }
                        TextButton(onClick = {
                            controller.release()
                            subtitles.clear()
                            notice = null
                            phase = CallPhase.Dialing
                            controller = container.newCallController()
                        }) { RetryLabel(accent)(this) }
                    }
                    else -> {
                        TextButton(onClick = { muted = !muted; controller.setMuted(muted) }) {
                            Text(if (muted) "取消静音" else "静音", color = Color.White)
                        }
                        Surface(
                            shape = CircleShape,
                            color = Destructive,
                            modifier = Modifier.clickable(enabled = !hangingUp.value) {
                                scope.launch {
                                    hangUpCall(controller)
                                    onEnd()
                                }
                            },
                            content = CallScreenIcons.hangUpIcon,
                        )
                        TextButton(onClick = { speaker = !speaker; controller.setSpeaker(speaker) }) {
                            Text(if (speaker) "听筒" else "扬声器", color = Color.White)
                        }
                    }
                }
                if (character?.stand?.outfitsUrl != null) {
                    IconButton(onClick = { showOutfits = true }, content = CallScreenIcons.outfitIcon)
                }
            }
        }
    }

    if (backConfirm.value) {
        val answer = BackConfirmAnswer(controller, TAG, listener, hangingUp, backConfirm, hangUpMessage)
        AlertDialog(
            onDismissRequest = { answer(false) },
            text = { Text("挂断并返回？") },
            confirmButton = {
                TextButton(onClick = {
                    answer(true)
                    onEnd()
                }) { Text("挂断") }
            },
            dismissButton = { TextButton(onClick = { answer(false) }) { Text("继续通话") } },
        )
    }
    if (showOutfits) {
        ModalBottomSheet(onDismissRequest = { showOutfits = false }) {
            Text("衣装", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
            if (outfits.isEmpty()) Text("没有可以换的衣装", modifier = Modifier.padding(20.dp))
            val item = CallScreenOutfitItem(outfits, outfit, accent) { chosen ->
                outfit = chosen
                scope.launch { saveSelectedOutfit(container, characterId, chosen) }
            }
            LazyColumn(Modifier.padding(bottom = 24.dp)) {
                items(
                    count = outfits.size,
                    key = OutfitSheetItemKey({ it.id }, outfits),
                    contentType = OutfitSheetItemContentType(OutfitSheetNullContentType, outfits),
                ) { index -> item(this, index) }
            }
        }
    }
}

/** What the back confirmation answered: leave (hang up) or stay. */
internal fun onBackConfirmAnswer(
    controller: CallController,
    tag: String,
    listener: CallListener,
    hangingUp: MutableState<Boolean>,
    backConfirm: MutableState<Boolean>,
    hangUpMessage: MutableState<String?>,
    ok: Boolean,
) {
    backConfirm.value = false
    if (!ok) return
    Log.i(tag, "hanging up to go back")
    hangingUp.value = true
    hangUpMessage.value = "正在挂断…"
    controller.close()
    listener.onEnded("通话结束了")
}

/** One outfit card: its name and the outfits it holds, the chosen one outlined in her colour. */
@Composable
internal fun OutfitCardRow(card: OutfitCard, selected: Outfit?, accent: Color, onSelect: (Outfit) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(card.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            card.outfits.forEach { o ->
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    border = if (o.id == selected?.id) BorderStroke(2.dp, accent) else null,
                    modifier = Modifier.size(72.dp).selectable(o.id == selected?.id) { onSelect(o) },
                ) {
                    AsyncImage(model = o.thumbnail ?: o.url, contentDescription = o.id, contentScale = ContentScale.Crop)
                }
            }
        }
    }
}

private fun resolve(baseUrl: String, url: String) = if (url.startsWith("/")) baseUrl + url else url

private fun clock(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)

private fun elapsed(from: Instant?, now: Instant) = clock(from?.let { Duration.between(it, now).seconds.coerceAtLeast(0) } ?: 0)
