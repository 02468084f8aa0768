package sc.eidolon.nativeapp.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.Account
import sc.eidolon.nativeapp.ui.auth.oauthProviderLabel
import sc.eidolon.nativeapp.ui.ownkeys.LlmForm
import sc.eidolon.nativeapp.ui.reachout.ReachOutModelViewModel

/** The settings tab: the account, a row for each pane, reach-outs, push and signing out. */
@Composable
fun SettingsScreen(
    container: AppContainer,
    account: Account,
    onOpenProfile: () -> Unit,
    onOpenOwnKeys: () -> Unit,
    onOpenMemories: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenDataPackage: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val reachOuts = remember { mutableStateOf(account.reachOuts) }
    val reachOutsError = remember { mutableStateOf<String?>(null) }
    val reachOutsSaving = remember { mutableStateOf(false) }
    val pushOn by container.push.enabled.collectAsStateWithLifecycle()
    val askNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) container.push.setEnabled(true)
    }
    val confirm = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
        Text("设置", modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(account.name, style = MaterialTheme.typography.titleMedium)
            account.signInMethods.forEach { m ->
                Text(
                    oauthProviderLabel(m.provider) + (m.email ?: m.displayName)?.let { " · $it" }.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(container.session.serverUrl.orEmpty(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
        NavRow("制作人档案", onOpenProfile)
        NavRow("自带密钥", onOpenOwnKeys)
        NavRow("记忆", onOpenMemories)
        NavRow("统计", onOpenStats)
        NavRow("数据包", onOpenDataPackage)
        HorizontalDivider()
        SwitchRow("让她们主动找你", reachOuts.value == true, enabled = !reachOutsSaving.value) { on ->
            val previous = reachOuts.value
            reachOuts.value = on
            reachOutsError.value = null
            reachOutsSaving.value = true
            scope.launch { saveReachOuts(container, on, previous, reachOuts, reachOutsError, reachOutsSaving) }
        }
        reachOutsError.value?.let { ErrorLine(it) }
        SwitchRow("推送通知", pushOn, enabled = true) { on ->
            val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            if (on && needsPermission) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            else container.push.setEnabled(on)
        }
        HorizontalDivider()
        ReachOutModelSection(container)
        HorizontalDivider()
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { scope.launch { logoutSession(container) } }, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
            OutlinedButton(
                onClick = { confirm.value = "在所有设备上退出登录？" to { logoutEverywhere(container) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("在所有设备上退出") }
            TextButton(
                onClick = { confirm.value = "删除账号？所有对话和记忆都会被删除，不能恢复。" to { deleteAccount(container) } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("删除账号", color = MaterialTheme.colorScheme.error) }
        }
    }
    ConfirmDialog(confirm) { action -> scope.launch { action() } }
}

@Composable
private fun ConfirmDialog(confirm: MutableState<Pair<String, suspend () -> Unit>?>, run: (suspend () -> Unit) -> Unit) {
    val (question, action) = confirm.value ?: return
    AlertDialog(
        onDismissRequest = { confirm.value = null },
        text = { Text(question) },
        confirmButton = {
            TextButton(onClick = {
                confirm.value = null
                run(action)
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("取消") } },
    )
}

/** The model reach-outs are written with: shown, edited as an OwnMemoryLlmRequest, removed. */
@Composable
private fun ReachOutModelSection(container: AppContainer) {
    val vm: ReachOutModelViewModel = viewModel(factory = viewModelFactory { initializer { ReachOutModelViewModel(container.api) } })
    val state = vm.state
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("主动找你用的模型", style = MaterialTheme.typography.titleSmall)
        val info = state.info
        when {
            state.loading -> Text("正在读取…", style = MaterialTheme.typography.bodySmall)
            state.editing -> LlmForm(
                initial = null,
                initialMemory = null,
                memory = true,
                busy = state.busy,
                onDismiss = vm::cancel,
                onSaveLlm = {},
                onSaveMemory = vm::save,
            )
            info != null && info.configured -> {
                Text(
                    listOfNotNull(info.model, info.baseUrl, info.last4?.let { "****$it" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = vm::edit, enabled = !state.busy) { Text("修改") }
                    TextButton(onClick = vm::delete, enabled = !state.busy) { Text("移除") }
                }
            }
            else -> TextButton(onClick = vm::edit) { Text("填写") }
        }
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        state.error?.let { ErrorLine(it) }
    }
}

@Composable
private fun NavRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}

@Composable
private fun ErrorLine(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
}
