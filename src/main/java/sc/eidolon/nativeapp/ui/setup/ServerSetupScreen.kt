package sc.eidolon.nativeapp.ui.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.onboarding.OnboardingPage

/** Server address, the optional Cloudflare Access and basic-auth pairs, and connect. */
@Composable
fun ServerSetupScreen(container: AppContainer, onDone: () -> Unit) {
    // A new form each time the page opens: a finished one stays connected.
    val opened = rememberSaveable { java.util.UUID.randomUUID().toString() }
    val vm: ServerSetupViewModel = viewModel(
        key = opened,
        factory = viewModelFactory { initializer { ServerSetupViewModel(container.session, container.accessStore) } },
    )
    LaunchedEffect(vm.connected) { if (vm.connected) onDone() }
    BackHandler(onBack = onDone)

    OnboardingPage(title = "服务器", subtitle = "填写要连接的服务器地址。", onBack = onDone) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(
                value = vm.url,
                onValueChange = { vm.url = it },
                label = { Text("服务器地址") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            Toggle("Cloudflare Access", vm.showAccess) { vm.showAccess = it }
            if (vm.showAccess) {
                Field("Client ID", vm.clientId) { vm.clientId = it }
                Field("Client Secret", vm.clientSecret, secret = true) { vm.clientSecret = it }
            }
            Toggle("HTTP 基本认证", vm.showBasic) { vm.showBasic = it }
            if (vm.showBasic) {
                Field("用户名", vm.basicUser) { vm.basicUser = it }
                Field("密码", vm.basicPassword, secret = true) { vm.basicPassword = it }
            }
            vm.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = { vm.connect() }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
                if (vm.busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
                Text(if (vm.busy) "正在连接…" else "连接")
            }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
