package sc.eidolon.nativeapp.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.ui.theme.herColors

/** One character's chat: the top bar and its menu, the log, the composer and the sheets. */
@Composable
fun ChatScreen(
    container: AppContainer,
    characterId: String,
    sharedAvatarModifier: @Composable (String) -> Modifier,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenGifts: (String) -> Unit,
    onOpenCall: (String, String) -> Unit,
) {
    val vm: ChatViewModel = viewModel(
        key = "chat-$characterId",
        factory = viewModelFactory {
            initializer {
                ChatViewModel(
                    characterId, container.characters, container.conversations, container.gifts,
                    container.ownKeysStore,
                ) { container.session.account?.id }
            }
        },
    )
    val state = vm.state
    val zone = remember { Time.zone() }
    val now = produceState(Instant.now()) {
        while (true) {
            delay(30_000)
            value = Instant.now()
        }
    }
    val baseUrl = container.session.serverUrl ?: ""
    val viewing = state.viewing
    val cooling = state.coolingUntil?.isAfter(now.value) == true
    val menuOpen = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    val showAchievements = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<Conversation?>(null) }
    val snackbar = remember { SnackbarHostState() }

    LifecycleResumeEffect(vm) {
        vm.refreshOnResume()
        ChatScreenPauseOrDispose(this)
    }
    LaunchedEffect(vm) {
        snapshotFlow { vm.state.rewardNotice }.filterNotNull().collect(SnackbarCollector(vm, snackbar))
    }
    // The cue shows in the header for a moment, then is cleared.
    LaunchedEffect(state.affinityCue) {
        if (state.affinityCue != null) {
            delay(4_000)
            vm.clearAffinityCue()
        }
    }
    BackHandler(enabled = viewing != null) { vm.backToCurrent() }

    val phase = when {
        state.loading -> ChatPhase.Loading
        state.openError != null -> ChatPhase.Error
        else -> ChatPhase.Chat
    }
    val displayState = if (viewing != null) state.copy(log = viewing.log) else state
    val her = herColors(state.character?.color ?: "#7FB4FF")

    Scaffold(
        topBar = {
            // The reward snackbar shows under the header, where it doesn't cover the composer.
            Column {
                ChatScreenTopBar(
                    state, sharedAvatarModifier, characterId, baseUrl, viewing, zone, onOpenGifts, vm, now,
                    showAchievements, onBack, actionsReady = !state.loading, cooling, onOpenCall, menuOpen, showHistory,
                )()
                SnackbarHost(snackbar)
            }
        },
    ) { padding ->
        AnimatedContent(
            targetState = phase,
            modifier = Modifier.padding(padding),
            label = "chat",
            content = chatScreenContent(
                state, vm, displayState, her, baseUrl, zone, viewing, cooling, onOpenSettings, onOpenGifts,
                characterId, now,
            ),
        )
    }

    if (showHistory.value) {
        ModalBottomSheet(onDismissRequest = { showHistory.value = false }) {
            Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
                Text("历史对话", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                if (state.historyLoading && state.history.isEmpty()) CircularProgressIndicator(Modifier.padding(20.dp))
                val content = HistoryItemContent(state.history, state, viewing, zone, vm, showHistory, pendingDelete)
                LazyColumn { items(state.history.size) { i -> content(this, i) } }
            }
        }
    }
    pendingDelete.value?.let { conversation ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除这段对话？") },
            text = { Text("删除后不能恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    vm.deleteConversation(conversation)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
        )
    }
    if (showAchievements.value) {
        HerAchievementsSheet(state, onDismiss = { showAchievements.value = false }, onRetry = vm::loadHerAchievements)
    }
}
