/*
 * Renders the sign-in screen inside an onboarding page, driven by a LoginViewModel tied to the
 * current server URL. The view model supplies the loading state, the provider list with its
 * dev-login flag, the typed name, a busy flag and its own error. The container holds shared
 * authError and pendingAuthCode state. Provider buttons hand off to openOAuth in the browser,
 * while dev login calls vm.signIn directly. Every sign-in action first clears the shared
 * authError, and the error line prefers that shared value over the view model's.
 */
package sc.eidolon.nativeapp.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.ui.onboarding.OnboardingPage

/// LoginScreen is the authentication screen. It shows one button per login
/// provider the server reports; providers are opened in the browser via OAuth.
/// When dev login is enabled, a name field and sign-in button are shown as well.
@Composable
fun LoginScreen(
    container: AppContainer,
    onChangeServer: () -> Unit,
) {
    // Keyed by the server, so a server chosen in setup has its own sign-in methods fetched.
    val vm: LoginViewModel = viewModel(
        key = container.session.serverUrl,
        factory = viewModelFactory {
            // The factory lambda runs only when no view model exists yet for the key, so session
            // and api are captured at creation time.
            initializer { LoginViewModel(container.session, container.api) }
        },
    )
    val context = LocalContext.current
    // Collected with lifecycle awareness, so a write to authError from elsewhere in the app
    // recomposes this screen while it is active.
    val pendingError by container.authError.collectAsStateWithLifecycle()

    fun openProvider(provider: String) {
        // Without a server URL there is nothing to authorize against, so the click does nothing.
        val server = container.session.serverUrl ?: return
        // Both error sources are cleared before leaving for the browser, so only errors set
        // afterwards are shown on return.
        container.authError.value = null
        vm.error = null
        openOAuth(context, server, provider)
    }

    OnboardingPage(title = "登录", subtitle = "和 283 事务所的偶像说说话。") {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, only the sign-in methods are replaced by a spinner; the error text
            // and change-server button below still render.
            if (vm.loading) {
                CircularProgressIndicator()
            } else {
            val providers = vm.providers
            // Null means the provider list is not available yet, in which case only the error line
            // and change-server button appear.
            if (providers != null) {
                if (providers.providers.isNotEmpty()) {
                    providers.providers.forEachIndexed { index, provider ->
                        val label = oauthProviderLabel(provider)
                        // The first provider gets the filled primary button and later ones get
                        // outlined buttons. For example, with two providers the first is filled
                        // and the second outlined.
                        if (index == 0) {
                            Button(
                                onClick = { openProvider(provider) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("使用 $label 登录") }
                        } else {
                            OutlinedButton(
                                onClick = { openProvider(provider) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("使用 $label 登录") }
                        }
                    }
                    Text(
                        text = "会打开浏览器完成 GitHub / Google 授权，完成后自动回到 App。",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Dev login is shown independently of the OAuth list. When both exist, the
                // separator label below sits between them.
                if (providers.devLogin) {
                    if (providers.providers.isNotEmpty()) {
                        Text(
                            text = "或用开发登录",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    OutlinedTextField(
                        value = vm.name,
                        onValueChange = { vm.name = it },
                        label = { Text("用户名") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { container.authError.value = null; vm.signIn() }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Enabled only for a non-blank name while no sign-in is running, so a name of
                    // only spaces keeps it disabled.
                    Button(onClick = { container.authError.value = null; vm.signIn() },
                        enabled = vm.name.isNotBlank() && !vm.busy, modifier = Modifier.fillMaxWidth()) {
                        if (vm.busy) CircularProgressIndicator(modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.onPrimary)
                        Text(if (vm.busy) "正在登录…" else "登录")
                    }
                }
                // Shown only when neither an OAuth provider nor dev login is available.
                if (providers.providers.isEmpty() && !providers.devLogin) {
                    Text("这个部署没有配置可用的登录方式。", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            }
            // When both are set, the shared error wins over the view model's.
            val displayError = pendingError ?: vm.error
            if (displayError != null) {
                Text(displayError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Clears the pending code and shared error before switching, so neither carries over
            // to another server's screen.
            TextButton(onClick = { container.pendingAuthCode.value = null; container.authError.value = null; onChangeServer() }) { Text("更换服务器") }
        }
    }
}
