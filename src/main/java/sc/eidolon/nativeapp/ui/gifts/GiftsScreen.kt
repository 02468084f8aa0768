/*
 * Builds the gifts screen on a GiftsViewModel and renders whatever its `state` holds, with
 * screen-local pieces such as the 30-second clock, the reset dialog flag and the snackbar host. It
 * starts the view model once per instance and refreshes it on each resume. A notice in the state
 * becomes a snackbar, and just-done tasks are cleared after three seconds. The give sheet, the
 * draw-result dialog and the reset-card dialog each appear only while their state field or flag is
 * set, and each reports back through a view-model call that closes it.
 */
package sc.eidolon.nativeapp.ui.gifts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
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
import sc.eidolon.nativeapp.model.GiftCategory
import sc.eidolon.nativeapp.model.label

/** The gifts tab: draws, the backpack, giving, reset cards, daily tasks and achievements. */
@Composable
fun GiftsScreen(
    container: AppContainer,
    characterId: String?,
    onBack: () -> Unit,
    onGoToChat: (String) -> Unit,
) {
    // The factory runs only when this owner has no GiftsViewModel yet, so `container.gifts` and
    // `container.characters` are read at first creation and every later recomposition gets the
    // same instance.
    val vm: GiftsViewModel = viewModel(
        factory = viewModelFactory { initializer { GiftsViewModel(container.gifts, container.characters) } },
    )
    // Keyed on `vm` alone, so `start` runs once per view-model instance; a different `characterId`
    // on a later recomposition does not run it again.
    LaunchedEffect(vm) { vm.start(characterId) }
    val state = vm.state
    val zone = remember { Time.zone() }
    // Ticks every 30 seconds, so any time shown from `now` is at most about 30 seconds stale; the
    // loop ends when the screen leaves composition and its coroutine is cancelled.
    val now = produceState(Instant.now()) {
        while (true) {
            delay(30_000)
            value = Instant.now()
        }
    }
    val baseUrl = container.session.serverUrl ?: ""
    // Shared with GiftsScreenContent; the reset-card dialog below is shown only while it is true.
    val showReset = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // Runs on every ON_RESUME, so returning to this screen or the app refreshes the data; the
    // block must end with a pause-or-dispose result, which GiftsPauseOrDisposeResult supplies.
    LifecycleResumeEffect(vm) {
        vm.refresh()
        GiftsPauseOrDisposeResult(this)
    }
    // snapshotFlow emits only when `notice` changes and filterNotNull drops nulls, so the same
    // notice twice in a row reaches the collector once unless it goes null in between.
    LaunchedEffect(vm) { snapshotFlow { vm.state.notice }.filterNotNull().collect(NoticeCollector(vm, snackbar)) }
    // A new `justDoneTasks` value restarts this effect and cancels the pending delay, so only a
    // set left unchanged for 3 seconds is cleared, and it is cleared by the captured value; an
    // empty set does nothing.
    LaunchedEffect(state.justDoneTasks) {
        if (state.justDoneTasks.isNotEmpty()) {
            delay(3_000)
            vm.clearJustDone(state.justDoneTasks)
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("礼物") },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                    actions = { with(TopBarActions(vm)) { invoke() } },
                )
                // A null giftState counts as not open, so the category chips are hidden until the
                // state says open.
                if (state.giftState?.open == true) {
                    val select = CategorySelector(vm)
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Chips follow enum declaration order with Unknown removed.
                        for (category in GiftCategory.entries - GiftCategory.Unknown) {
                            FilterChip(
                                selected = state.selectedCategory == category,
                                onClick = { select(category) },
                                label = { Text(category.label()) },
                            )
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        content = { padding -> GiftsScreenContent(state, baseUrl, zone, vm, onBack, now, showReset)(padding) },
    )

    state.selectedGift?.let { gift ->
        val selected = remember(gift.id) { mutableStateOf(state.pickedCharacterId) }
        // Only characters for which `giftCharacter` returns non-null can be picked; with none, the
        // hint text shows and the button stays disabled.
        val recipients = state.characters.filter { c -> state.giftCharacter(c.id) != null }
        ModalBottomSheet(onDismissRequest = vm::closeGive) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    GiftArt(baseUrl, gift, Modifier.size(56.dp))
                    Text("${gift.name} ×${state.countOf(gift.id)}", style = MaterialTheme.typography.titleMedium)
                }
                if (recipients.isEmpty()) Text("还没有认识的人，先去聊聊天吧。", style = MaterialTheme.typography.bodySmall)
                val tile = GivePanelItemContent(recipients, state.giftState, baseUrl, selected)
                LazyVerticalGrid(columns = GridCells.Adaptive(88.dp), modifier = Modifier.heightIn(max = 320.dp)) {
                    items(recipients.size) { i -> tile(this, i) }
                }
                val to = selected.value
                // Disabled until someone is picked and while a give is in progress, which keeps
                // repeated taps from sending more than one give.
                Button(
                    onClick = { to?.let(vm::give) },
                    enabled = to != null && !state.giving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(to?.let { "送给 ${state.characterName(it)}" } ?: "选一个人") }
            }
        }
    }

    state.drawResult?.let { outcome ->
        val card = DrawResultItemsContent(outcome.drawn, state, baseUrl)
        AlertDialog(
            onDismissRequest = vm::closeDrawResult,
            title = { Text("抽到了") },
            text = {
                LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.heightIn(max = 360.dp)) {
                    items(outcome.drawn.size) { i -> card(this, i) }
                }
            },
            confirmButton = { TextButton(onClick = vm::closeDrawResult) { Text("好") } },
        )
    }

    // The flag is cleared before `useResetCard` runs, so the dialog is already gone when the
    // result arrives; `singleOrNull` opens the chat only when exactly one id comes back, and zero
    // or several leave the user on this screen.
    if (showReset.value) {
        AlertDialog(
            onDismissRequest = { showReset.value = false },
            title = { Text("使用一张重置卡？") },
            text = { Text("正在冷却的人会愿意重新和你说话。") },
            confirmButton = {
                TextButton(onClick = {
                    showReset.value = false
                    // The one she brings back is whom the chat opens on.
                    vm.useResetCard { outcome -> outcome.broughtBack.singleOrNull()?.let(onGoToChat) }
                }) { Text("使用") }
            },
            dismissButton = { TextButton(onClick = { showReset.value = false }) { Text("取消") } },
        )
    }
}
