/*
 * Renders the conversation list: a title, a search field, an inline refresh-error line, and then
 * exactly one of a loading state, a load-error message, two kinds of empty message, or the lazily
 * built row list. ConversationListScreen gets its ConversationListViewModel from the container's
 * characters and conversations, starts background loads on resume and every minute, and reads
 * model.state when it recomposes. Each row is drawn by ConversationRowItem with a shared
 * per-minute clock and zone, so relative times advance without reloading. previewText turns a
 * row's Preview into its one-line summary, and tapping a row passes the character id to
 * onOpenCharacter.
 */
package sc.eidolon.nativeapp.ui.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.core.Time
import sc.eidolon.nativeapp.model.ConversationRow
import sc.eidolon.nativeapp.model.EventKind
import sc.eidolon.nativeapp.model.Preview
import sc.eidolon.nativeapp.ui.components.CharacterAvatar
import sc.eidolon.nativeapp.ui.components.LoadingState
import sc.eidolon.nativeapp.ui.components.MessageState
import sc.eidolon.nativeapp.ui.theme.herColors

@Composable
fun ConversationListScreen(
    container: AppContainer,
    avatarModifier: @Composable (String) -> Modifier = { Modifier },
    onOpenCharacter: (String) -> Unit,
) {
    // The factory is built on every composition, but viewModel() only calls it when no
    // ConversationListViewModel exists yet in the owner's store, so recompositions keep the same
    // instance and its state.
    val factory = viewModelFactory {
        initializer { ConversationListViewModel(container.characters, container.conversations) }
    }
    val model: ConversationListViewModel = viewModel(factory = factory)

    // 每次回到前台自动刷新 + 60s 周期刷新
    LifecycleResumeEffect(Unit) {
        // Resume loads pass background = true, unlike the retry button below, which calls load()
        // with its default argument.
        model.load(background = true)
        // The effect API requires a pause/dispose block; this one is empty because the resume load
        // has nothing to undo.
        onPauseOrDispose { }
    }
    // This loop runs once per entry into composition and is cancelled when the screen leaves. It
    // waits before loading because the resume effect already covers the first load.
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(60_000)
            model.load(background = true)
        }
    }
    // 每分钟推进相对时间显示
    val now by produceState(initialValue = Instant.now()) {
        // delay throws on cancellation, so this endless loop ends when the producer's scope is
        // cancelled. The value is set before waiting, so the first tick refreshes right away.
        while (true) {
            value = Instant.now()
            delay(60_000)
        }
    }
    val zone = remember { Time.zone() }
    val state = model.state
    // A null server URL becomes an empty prefix, so avatar paths are then used unprefixed.
    val baseUrl = container.session.serverUrl ?: ""

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            "对话",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        OutlinedTextField(
            value = state.query,
            onValueChange = model::setQuery,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            label = { Text("搜索") },
            singleLine = true,
        )
        // The inline line appears only when rows exist; with no rows, the same error is shown by
        // the full-area message below, so it never appears twice.
        if (state.error != null && state.rows.isNotEmpty()) {
            Text(
                "刷新失败：${state.error}",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // weight(1f) gives the list or state box all the height left under the title and search
        // field.
        val listModifier = Modifier.weight(1f)
        // Branch order matters. Loading is checked before error, and a search-specific empty state
        // comes before the general one. For example, with no rows, not loading, no error and a
        // query of "a", "not found" is shown; a blank query shows the general empty state.
        when {
            state.loading && state.rows.isEmpty() -> Box(modifier = listModifier) {
                LoadingState("正在载入对话列表")
            }
            state.error != null && state.rows.isEmpty() -> Box(modifier = listModifier) {
                MessageState(
                    title = "对话列表没能载入",
                    detail = state.error,
                    action = "重试" to { model.load() },
                )
            }
            state.rows.isEmpty() && state.query.isNotBlank() -> Box(modifier = listModifier) {
                MessageState(
                    title = "没有找到这位偶像",
                )
            }
            state.rows.isEmpty() -> Box(modifier = listModifier) {
                MessageState(
                    title = "还没有可以对话的角色",
                )
            }
            else -> LazyColumn(modifier = listModifier, contentPadding = PaddingValues(vertical = 8.dp)) {
                // Keying by character id keeps each item's identity across reloads. LazyColumn
                // rejects duplicate keys, so ids in rows must be unique.
                items(state.rows, key = { it.character.id }) { row ->
                    ConversationRowItem(
                        row = row,
                        baseUrl = baseUrl,
                        now = now,
                        zone = zone,
                        avatarModifier = avatarModifier,
                        onClick = { onOpenCharacter(row.character.id) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ConversationRowItem(
    row: ConversationRow,
    baseUrl: String,
    now: Instant,
    zone: ZoneId,
    avatarModifier: @Composable (String) -> Modifier,
    onClick: () -> Unit,
) {
    // Only the mark colour from this palette is used, for the unseen dot.
    val colors = herColors(row.character.color)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CharacterAvatar(
            name = row.character.name,
            color = row.character.color,
            avatarUrl = row.character.avatarUrl?.let { baseUrl + it },
            size = 56.dp,
            modifier = avatarModifier(row.character.id),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                row.character.name,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                previewText(row),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (row.unseen) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(colors.mark, CircleShape),
                )
            }
            // No time is shown when displayAt is null. Otherwise it is formatted against the
            // shared now, so it changes each minute.
            row.displayAt?.let {
                Text(
                    Time.formatListTime(it, now, zone),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Preview → 预览文案。 */
private fun previewText(row: ConversationRow): String = when (val p = row.preview) {
    // With no preview, hasConversation decides whether the row reads as an empty new conversation
    // or as no conversation at all.
    Preview.None -> if (row.hasConversation) "新的对话，还没有说话" else "还没有对话"
    is Preview.You -> "你：${p.text}"
    is Preview.Her -> {
        // A blank reply falls back to the same empty-conversation text, and the photo flag adds a
        // prefix, giving for example "照片：" followed by that fallback.
        val base = p.text.ifBlank { "新的对话，还没有说话" }
        if (p.photo) "照片：$base" else base
    }
    is Preview.Event -> {
        val her = row.character.name
        // This when has no else branch, so each new EventKind needs its own case here.
        when (p.kind) {
            EventKind.HungUp -> "${her}挂断了电话"
            EventKind.Ended -> "${her}结束了对话"
            // A missing gift name falls back to the generic word for a gift.
            EventKind.Gift -> "你送给${her}一份" + (p.giftName ?: "礼物")
        }
    }
}
