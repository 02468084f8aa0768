/*
 * Renders the own-keys settings screen, backed by a view model built from the session's account
 * id, the own-keys store and the API client. The screen shows a loading placeholder until the
 * state stops loading. After that it shows error and notice text, then four cards for chat LLM,
 * background model, speech synthesis and speech recognition. Each card shows a summary with a
 * masked key, and its edit button asks the view model to open that section's inline form. The form
 * keeps its own draft fields and passes a finished request object to the matching view-model save
 * method. Cancel and remove also go through the view model, and `state.editing` decides which
 * single card currently shows its form.
 */
package sc.eidolon.nativeapp.ui.ownkeys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.core.eidolonJson
import sc.eidolon.nativeapp.model.OwnKeysRules
import sc.eidolon.nativeapp.model.OwnLlmRequest
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest
import sc.eidolon.nativeapp.model.OwnSttRequest
import sc.eidolon.nativeapp.model.OwnTtsRequest
import sc.eidolon.nativeapp.ui.components.LoadingState

// 「自带密钥」页：对话 LLM / 后台模型 / 语音合成 / 语音识别四段可展开配置，
// 每段可编辑或移除，保存前由 VM 校验。
@Composable
fun OwnKeysScreen(container: AppContainer, onBack: () -> Unit) {
    val accountId = container.session.account?.id ?: ""
    // The `viewModel` initializer runs only when no view model exists yet for this owner, so the
    // account id is captured once at creation and is not re-read on later recompositions.
    val vm: OwnKeysViewModel = viewModel { OwnKeysViewModel(accountId, container.ownKeysStore, container.api) }
    // Everything below reads from this one `state` value: loading, busy, keys, editing section,
    // error, notice and exemption.
    val state = vm.state

    // Both the scaffold's content insets and the top bar's window insets are zeroed, so the
    // scaffold padding only offsets the top bar and adds no system-bar space here.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("自带密钥") },
                navigationIcon = { backNavigationIcon(onBack) },
                windowInsets = WindowInsets(0, 0, 0, 0),
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        if (state.loading) {
            // While loading, the whole form is replaced by the loading message, so no section or
            // button can be used yet.
            Column(Modifier.fillMaxSize().padding(padding)) {
                LoadingState("正在读取密钥")
            }
        } else {
            // The scaffold padding is applied before `verticalScroll`, so the top-bar offset stays
            // fixed. The 16 dp padding comes after it and scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        "在这里填了几把key，对应功能就用你自己的 key—“用户花自己钱，我们不吃一分”。点击下方每行的“编辑”后填写表单并保存；空着直接保存等于移除，由模型月池兜底（月池不可用时会无法自动记入经历/工作流记忆）。",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                state.exemption?.let { exemption ->
                    // 通话豁免开启时提示自带语音密钥不计入限额。
                    if (exemption.calls) {
                        Text(
                            "通话带上自己的语音密钥不计入限额。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Error and notice are separate optional strings, so both can appear at once, with
                // the error shown first.
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                state.notice?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }

                // 对话 LLM
                KeySection(
                    title = "对话 LLM",
                    summary = state.keys.llm?.let { "${it.model} · ${OwnKeysRules.masked(it.apiKey)}" } ?: "未填写",
                    configured = state.keys.llm != null,
                    editing = state.editing == OwnKeySection.Llm,
                    busy = state.busy,
                    onEdit = { vm.edit(OwnKeySection.Llm) },
                    onDelete = { vm.delete(OwnKeySection.Llm) },
                ) {
                    // With `memory = false` the form builds an `OwnLlmRequest` and calls
                    // `saveLlm`. Fields missing from the chat LLM fall back to the saved
                    // background model's values.
                    LlmForm(
                        initial = state.keys.llm,
                        initialMemory = state.keys.memoryLlm,
                        memory = false,
                        busy = state.busy,
                        onDismiss = vm::cancelEdit,
                        onSaveLlm = vm::saveLlm,
                        onSaveMemory = vm::saveMemoryLlm,
                    )
                }
                // 后台模型仅在已填对话 LLM 后可设置，否则只显示提示。
                if (state.keys.llm == null && state.editing != OwnKeySection.MemoryLlm) {
                    // Because of the `editing` check, a background-model form that is already open
                    // stays on screen even while no chat LLM is saved. Only when it is not being
                    // edited does this hint replace the card.
                    Text(
                        "先填写对话 LLM，才能设置单独的后台模型。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    // The remove button appears only when `memoryLlm` is saved, since `KeySection`
                    // shows it only when `configured` is true. With nothing saved, the summary
                    // says the chat LLM is followed.
                    KeySection(
                        title = "后台模型",
                        summary = state.keys.memoryLlm?.let { "${it.model} · ${OwnKeysRules.masked(it.apiKey)}" }
                            ?: "跟随对话 LLM",
                        configured = state.keys.memoryLlm != null,
                        editing = state.editing == OwnKeySection.MemoryLlm,
                        busy = state.busy,
                        onEdit = { vm.edit(OwnKeySection.MemoryLlm) },
                        onDelete = { vm.delete(OwnKeySection.MemoryLlm) },
                    ) {
                        // The chat LLM is handed in only while no background model is saved, to
                        // prefill from. The memory flag picks which request is built and which
                        // callback fires.
                        LlmForm(
                            initial = state.keys.llm.takeIf { state.keys.memoryLlm == null },
                            initialMemory = state.keys.memoryLlm,
                            memory = true,
                            busy = state.busy,
                            onDismiss = vm::cancelEdit,
                            onSaveLlm = vm::saveLlm,
                            onSaveMemory = vm::saveMemoryLlm,
                        )
                    }
                }
                // A saved TTS key with a null model still gets a summary, using the default-model
                // label in place of the model name.
                KeySection(
                    title = "语音合成（Fish Audio）",
                    summary = state.keys.tts?.let { (it.model ?: "默认模型") + " · " + OwnKeysRules.masked(it.apiKey) } ?: "未填写",
                    configured = state.keys.tts != null,
                    editing = state.editing == OwnKeySection.Tts,
                    busy = state.busy,
                    onEdit = { vm.edit(OwnKeySection.Tts) },
                    onDelete = { vm.delete(OwnKeySection.Tts) },
                ) {
                    // The form receives the saved TTS request only to prefill the model and to
                    // build the key hint. The key field itself always starts empty.
                    TtsForm(
                        initial = state.keys.tts,
                        busy = state.busy,
                        onDismiss = vm::cancelEdit,
                        onSave = vm::saveTts,
                    )
                }
                KeySection(
                    title = "语音识别",
                    summary = state.keys.stt?.let { "${it.provider} · ${OwnKeysRules.masked(it.apiKey)}" } ?: "未填写",
                    configured = state.keys.stt != null,
                    editing = state.editing == OwnKeySection.Stt,
                    busy = state.busy,
                    onEdit = { vm.edit(OwnKeySection.Stt) },
                    onDelete = { vm.delete(OwnKeySection.Stt) },
                ) {
                    // As with TTS, the saved STT request only seeds the provider, the region and
                    // the hint.
                    SttForm(
                        initial = state.keys.stt,
                        busy = state.busy,
                        onDismiss = vm::cancelEdit,
                        onSave = vm::saveStt,
                    )
                }
                // This note is always shown below the last card, whatever section is being edited.
                Text(
                    "保存前会向对应服务发一次很小的检查请求。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** 一段「标题 + 摘要 + 动作 / 展开表单」。已配置时多一个「移除」。 */
@Composable
private fun KeySection(
    title: String,
    summary: String,
    configured: Boolean,
    editing: Boolean,
    busy: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    form: @Composable () -> Unit,
) {
    // One card per key section. The caller sets `editing` by comparing against a single
    // `state.editing` value, so at most one card on the screen is expanded.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While editing, the edit and remove buttons are hidden, so the form's own cancel and
            // save are the only actions. `busy` disables both buttons.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 makes the title take the remaining width, which pushes the buttons to
                // the end of the row.
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                if (!editing) {
                    TextButton(onClick = onEdit, enabled = !busy) { Text(if (configured) "编辑" else "编辑") }
                    if (configured) {
                        TextButton(onClick = onDelete, enabled = !busy) { Text("移除") }
                    }
                }
            }
            Text(
                summary,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The form is composed only while editing. When editing ends, its `remember` drafts
            // leave composition, so reopening starts again from the saved values.
            if (editing) form()
        }
    }
}

/**
 * Shared by the chat and background sections. `memory` decides whether the call-reasoning field is
 * shown, which request type is built and which save callback fires.
 */
@Composable
internal fun LlmForm(
    initial: OwnLlmRequest?,
    initialMemory: OwnMemoryLlmRequest?,
    memory: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSaveLlm: (OwnLlmRequest) -> Unit,
    onSaveMemory: (OwnMemoryLlmRequest) -> Unit,
) {
    // The chat LLM's values win over the background model's. The memory form gets the chat LLM
    // only while no background model is saved, so it opens with its own saved values.
    var baseUrl by remember { mutableStateOf(initial?.baseUrl ?: initialMemory?.baseUrl ?: "") }
    // The key field always starts empty, whatever is saved; the saved key is never placed into the
    // field.
    var key by remember { mutableStateOf("") }
    var model by remember { mutableStateOf(initial?.model ?: initialMemory?.model ?: "") }
    // Protocol falls back to chat-completions only when neither saved request has one. For
    // example, with no chat LLM and a background model saved with responses, the field opens with
    // responses.
    var protocol by remember { mutableStateOf(initial?.protocol ?: initialMemory?.protocol ?: "chat-completions") }
    var reasoning by remember { mutableStateOf(initial?.reasoningEffort ?: initialMemory?.reasoningEffort ?: "") }
    // Call reasoning is read only from `initial`, with no background-model fallback.
    var callReasoning by remember { mutableStateOf(initial?.callReasoningEffort ?: "") }
    // 没有 extra_body 时留空，而不是显示 "null"。
    var extraBody by remember {
        // A saved object such as `{"a":1}` is shown as its JSON text, and a missing one becomes an
        // empty field.
        mutableStateOf((initial?.extraBody ?: initialMemory?.extraBody)?.toString().orEmpty().let {
            if (it == "null") "" else it
        })
    }
    // This error belongs to the form only and is separate from `state.error`. Only a failed
    // extra_body parse sets it, and each save press clears it first.
    var error by remember { mutableStateOf<String?>(null) }
    // 留空 key 沿用已存值；不回显密钥，只提示末 4 位。
    val keyHint = (initial?.apiKey ?: initialMemory?.apiKey)?.let { "留空沿用已保存的密钥（末 4 位 ${OwnKeysRules.last4(it)}）" } ?: "API Key"
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The placeholder is only a hint. A base URL left blank is submitted as typed, not
        // replaced by the placeholder.
        OutlinedTextField(baseUrl, { baseUrl = it }, label = { Text("接口地址（Base URL）") }, placeholder = { Text("https://api.deepseek.com") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(key, { key = it }, label = { Text("密钥") }, placeholder = { Text(keyHint) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(model, { model = it }, label = { Text("模型名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Protocol is free text, and nothing in this form checks it against the three names in the
        // label.
        OutlinedTextField(protocol, { protocol = it }, label = { Text("协议格式（chat-completions / responses / anthropic）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // A blank reasoning level is sent as null, not as an empty string.
        OutlinedTextField(reasoning, { reasoning = it }, label = { Text("思考等级（none/minimal/low/medium/high/xhigh/max）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (!memory) {
            // 通话用思考等级只属于对话 LLM。
            OutlinedTextField(callReasoning, { callReasoning = it }, label = { Text("调用思考等级（须为合法等级；call_reasoning_effort）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // extra_body is the only multi-line field, growing from 2 to 4 visible lines.
        OutlinedTextField(
            value = extraBody, onValueChange = { extraBody = it },
            label = { Text("非默认 extra_body（JSON；如 provider 私有开关，多数留空）") },
            singleLine = false, maxLines = 4, minLines = 2,
            modifier = Modifier.fillMaxWidth(),
        )
        // The parse error appears just above the buttons and stays until the next save press.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
            // `parseToJsonElement` throws on malformed text, and `.jsonObject` throws when valid
            // JSON is not an object. For example, `[1,2]` parses but still fails, while a blank
            // field skips parsing and sends null.
            Button(
                onClick = {
                    error = null
                    val extra: JsonObject? =
                        if (extraBody.isBlank()) null
                        else runCatching { eidolonJson.parseToJsonElement(extraBody).jsonObject }.getOrElse {
                            // `return@Button` leaves only the click lambda, so neither save
                            // callback runs and the form stays open with the error.
                            error = "额外参数不是 JSON 对象"; return@Button
                        }
                    if (memory) {
                        // The background request is built positionally and has no call-reasoning
                        // value, even if one was typed earlier in a chat form.
                        onSaveMemory(
                            OwnMemoryLlmRequest(baseUrl, key, model, protocol, reasoning.ifBlank { null }, extra),
                        )
                    } else {
                        // Named arguments keep the two reasoning levels and extra_body from being
                        // swapped.
                        onSaveLlm(
                            OwnLlmRequest(
                                baseUrl, key, model, protocol,
                                reasoningEffort = reasoning.ifBlank { null },
                                callReasoningEffort = callReasoning.ifBlank { null },
                                extraBody = extra,
                            ),
                        )
                    }
                },
                enabled = !busy,
            ) { Text(if (busy) "正在验证…" else "保存并验证") }
        }
    }
}

/**
 * The TTS form sends only a key and an optional model. The key starts empty, as in the LLM form.
 */
@Composable
internal fun TtsForm(
    initial: OwnTtsRequest?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (OwnTtsRequest) -> Unit,
) {
    var key by remember { mutableStateOf("") }
    // The model field is prefilled with a fixed model ID when no TTS key is saved, so an untouched
    // new form still submits a model.
    var model by remember { mutableStateOf(initial?.model ?: "s2.1-pro-free") }
    val keyHint = initial?.let { "留空沿用（末 4 位 ${OwnKeysRules.last4(it.apiKey)}）" } ?: ""
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(key, { key = it }, label = { Text("密钥") }, placeholder = { Text(keyHint) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(model, { model = it }, label = { Text("模型 ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
            // The key is passed even when blank, and a blank model becomes null.
            Button(onClick = { onSave(OwnTtsRequest(key, model.ifBlank { null })) }, enabled = !busy) { Text(if (busy) "正在验证…" else "保存并验证") }
        }
    }
}

/**
 * The STT form sends a key, a provider code and an optional region.
 */
@Composable
internal fun SttForm(
    initial: OwnSttRequest?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (OwnSttRequest) -> Unit,
) {
    var key by remember { mutableStateOf("") }
    // The provider defaults to soniox only when nothing is saved. A provider cleared by the user
    // is sent blank, since it has no `ifBlank` conversion.
    var provider by remember { mutableStateOf(initial?.provider ?: "soniox") }
    var region by remember { mutableStateOf(initial?.region ?: "") }
    val keyHint = initial?.let { "留空沿用（末 4 位 ${OwnKeysRules.last4(it.apiKey)}）" } ?: ""
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(key, { key = it }, label = { Text("密钥") }, placeholder = { Text(keyHint) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth())
        OutlinedTextField(provider, { provider = it }, label = { Text("服务商代号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(region, { region = it }, label = { Text("区域（可选）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
            // Only the region is converted to null when blank, while key and provider go through
            // exactly as typed.
            Button(onClick = { onSave(OwnSttRequest(key, provider, region.ifBlank { null })) }, enabled = !busy) { Text(if (busy) "正在验证…" else "保存并验证") }
        }
    }
}
