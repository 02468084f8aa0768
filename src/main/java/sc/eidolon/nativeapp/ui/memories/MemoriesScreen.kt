/*
 * Lists the memories held by a MemoriesViewModel, each with its text, its source, its time and a
 * mark when superseded. Each row can be deleted, and a confirmed "clear" empties the whole list.
 * The screen only reads `vm.state` and sends delete or clear calls to the view model. Busy flags
 * in that state disable the controls while a delete or a clear is running.
 */
package sc.eidolon.nativeapp.ui.memories

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.ui.components.LoadingState
import sc.eidolon.nativeapp.ui.components.MessageState

/** What the characters remember about the producer: each with its source and date. */
@Composable
fun MemoriesScreen(container: AppContainer, onBack: () -> Unit) {
    // The factory runs only when no MemoriesViewModel exists for this owner, so later
    // recompositions reuse the same instance and its loaded state.
    val vm: MemoriesViewModel = viewModel(
        factory = viewModelFactory { initializer { MemoriesViewModel(container.memories, container.characters) } },
    )
    val state = vm.state
    // Held with `remember`, not `rememberSaveable`, so an open confirmation closes on a
    // configuration change.
    var confirmClear by remember { mutableStateOf(false) }
    val zone = remember { Time.zone() }
    // The clear action is enabled only when there is something to clear and no clear is already
    // running.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("记忆") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
                actions = {
                    TextButton(onClick = { confirmClear = true }, enabled = state.memories.isNotEmpty() && !state.clearing) { Text("清空") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The error line sits above whichever branch follows, so an error can show together
            // with the list or the empty message.
            state.error?.let {
                Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            when {
                // The spinner is shown only when nothing is loaded yet; a reload with memories
                // already present keeps the list on screen.
                state.loading && state.memories.isEmpty() -> LoadingState("正在读取记忆")
                // The empty message appears only when the list is empty and not loading.
                state.memories.isEmpty() -> MessageState("还没有记忆", "和她们多聊聊，她们会记住你说过的事。")
                else -> LazyColumn {
                    // Keying rows by id keeps each row's identity across deletes and reorders, so
                    // Compose does not attach one row's state to another.
                    items(state.memories, key = { it.id }) { memory ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // A superseded memory is struck through here and also tagged
                                // "已被更新" in the line below.
                                Text(
                                    memory.text,
                                    style = MaterialTheme.typography.bodyMedium,
                                    textDecoration = if (memory.superseded) TextDecoration.LineThrough else null,
                                )
                                // Prefers the current name from the characters map; it falls back
                                // to the stored `sourceCharacterName` when the id is null or not
                                // in the map, and if both are null, `listOfNotNull` drops the
                                // source.
                                val source = memory.sourceCharacterId?.let { state.characters[it]?.name } ?: memory.sourceCharacterName
                                // For a superseded memory with a known source, this reads as "name
                                // · time · 已被更新". `Instant.now()` is read during composition, so
                                // the relative time only updates when the row recomposes.
                                Text(
                                    listOfNotNull(
                                        source,
                                        Time.formatListTime(memory.createdAt, Instant.now(), zone),
                                        "已被更新".takeIf { memory.superseded },
                                    ).joinToString(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // Disabled while any delete is pending (`busyId` non-null) or a clear
                            // is running, so only one change is in flight at a time.
                            IconButton(onClick = { vm.delete(memory.id) }, enabled = state.busyId == null && !state.clearing) {
                                Icon(Icons.Outlined.Delete, "删除这条记忆")
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
    if (confirmClear) {
        // The dialog closes before `vm.clear()` is called, so a second tap cannot send a second
        // clear.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            text = { Text("清空全部记忆？不能恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    vm.clear()
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        )
    }
}
