/*
 * Shows a one-time consent page whose two checkboxes write straight into ConsentViewModel state,
 * and the submit button unlocks only when both are ticked and no submission is running. The policy
 * and terms links open pages on the session's server in an external app, and logout bypasses the
 * view model by calling the session from a composition-bound coroutine.
 */
package sc.eidolon.nativeapp.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.onboarding.OnboardingPage

/**
 * 首次合规确认页：两个复选框（同意隐私政策与使用条款 / 年满 13 岁）+「隐私政策 / 使用条款」链接。
 * 提交走 `ConsentViewModel.submit`；登出则直接对容器会话动作。
 */
@Composable
fun ConsentScreen(container: AppContainer) {
    // viewModel() returns the existing instance for the same owner, so this factory runs only on
    // first creation and checkbox state survives recomposition.
    val factory = viewModelFactory {
        initializer { ConsentViewModel(container.session) }
    }
    val vm: ConsentViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // When serverUrl is null the links become bare paths such as "/privacy".
    val base = container.session.serverUrl ?: ""

    OnboardingPage(
        "使用前请确认",
        "第一次使用需要同意隐私政策和使用条款，并确认年满 13 岁。",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = vm.agree, onCheckedChange = { vm.agree = it })
                Text("我已阅读并同意隐私政策和使用条款", style = MaterialTheme.typography.bodyMedium)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = vm.atLeast13, onCheckedChange = { vm.atLeast13 = it })
                Text("我已年满 13 岁", style = MaterialTheme.typography.bodyMedium)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { openUrl(context, base, "/privacy") }) { Text("隐私政策") }
                TextButton(onClick = { openUrl(context, base, "/terms") }) { Text("使用条款") }
            }
            // The error line takes space only while vm.error is non-null.
            vm.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                onClick = { vm.submit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy && vm.agree && vm.atLeast13,
            ) {
                // While busy, the spinner sits before the changed label inside the same button.
                if (vm.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                Text(if (vm.busy) "正在提交…" else "同意并开始")
            }
            // The launched logout is tied to this composition's scope and is cancelled if the
            // screen leaves composition first.
            TextButton(onClick = { scope.launch { container.session.logout() } }) { Text("登出") }
        }
    }
}

// 打开失败（例如没有可处理的浏览器）时静默忽略。
private fun openUrl(context: Context, base: String, path: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(base + path))) }
}
