/*
 * Chooses the single screen to show from the session state plus a few local flags, and starts
 * sign-in from the welcome page. Two effects watch the container's pending auth code and auth
 * error flows and flip these flags, while start() prepares the default server and opens GitHub
 * OAuth. The Surface checks its branches in a fixed priority: server setup first, then the
 * code-exchange loading cover, then the screen for the current session state, and the welcome page
 * last. welcomeDone is kept across recreation, while the other flags start over as false.
 */
package sc.eidolon.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.BuildConfig
import sc.eidolon.nativeapp.session.SessionState
import sc.eidolon.nativeapp.ui.auth.ConsentScreen
import sc.eidolon.nativeapp.ui.auth.LoginScreen
import sc.eidolon.nativeapp.ui.auth.openOAuth
import sc.eidolon.nativeapp.ui.navigation.MainScaffold
import sc.eidolon.nativeapp.ui.onboarding.WelcomeScreen
import sc.eidolon.nativeapp.ui.setup.ServerSetupScreen

@Composable
fun EidolonApp(container: AppContainer) {
    val state by container.session.state.collectAsStateWithLifecycle()
    var showServerSetup by remember { mutableStateOf(false) }
    // rememberSaveable keeps this flag through activity recreation, so a user who got past the
    // welcome page is not sent back to it.
    var welcomeDone by rememberSaveable { mutableStateOf(false) }
    var creatingAccount by remember { mutableStateOf(false) }
    var exchanging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Runs once for the composable's lifetime and handles each auth code handed in through the
    // container, for example from an OAuth redirect.
    LaunchedEffect(Unit) {
        container.pendingAuthCode.filterNotNull().collect { code ->
            exchanging = true
            welcomeDone = true
            // Resetting the flow to null consumes the code so it is not exchanged again, and
            // filterNotNull skips the reset value.
            container.pendingAuthCode.value = null
            try {
                // Suspends until the session has left Loading and NoServer, so the exchange runs
                // against a server that is ready.
                container.session.state.first { it !is SessionState.Loading && it !is SessionState.NoServer }
                container.session.exchangeMobileSignIn(code).onFailure {
                    // Falls back to fixed text when the exception has no message. Setting
                    // authError also triggers the effect below, which moves past the welcome page.
                    container.authError.value = it.message ?: "登录失败，请重新登录"
                }
            } finally {
                // finally lifts the loading cover whether the exchange succeeds, fails, or is
                // cancelled.
                exchanging = false
            }
        }
    }

    // A sign-in that came back with an error shows it on the login page, not behind the welcome page.
    LaunchedEffect(Unit) {
        container.authError.filterNotNull().collect { welcomeDone = true }
    }

    // 欢迎页一键发起登录：用默认服务器地址准备好后直接跳转 GitHub OAuth。
    fun start() {
        // Ignores taps once the welcome page is passed or while a start is already running, so a
        // double tap opens only one OAuth flow.
        if (welcomeDone || creatingAccount) return
        creatingAccount = true
        // Clears any old error so a stale message does not show after this attempt.
        container.authError.value = null
        scope.launch {
            try {
                val server = BuildConfig.DEFAULT_SERVER_URL.trim()
                // Short-circuits, so prepareServer is never called with an empty URL. On failure
                // the error is set and welcomeDone moves to the login page, where the message is
                // shown.
                if (server.isEmpty() || !container.session.prepareServer(server)) {
                    container.authError.value = "服务器地址无效，请在设置里更换服务器"
                    welcomeDone = true
                    return@launch
                }
                openOAuth(context, server, "github")
            } finally {
                // Also runs on the early return, so the welcome button becomes usable again.
                creatingAccount = false
            }
        }
    }

    // Surface draws opaque in the theme background.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (showServerSetup) {
            ServerSetupScreen(container) {
                showServerSetup = false
                welcomeDone = true  // 从登录页进服务器设置返回时也别再被欢迎页拦截
            }
        } else if (exchanging) {
            // OAuth code 正在换取：即使 session 还停在上一个状态（NoServer/SignedOut 等）也盖一个
            // loading，绝不闪出登录页。换取成功后 session 会刷新到 SignedIn 再退出。
            LoadingView()
        } else if ((state !is SessionState.NoServer && state !is SessionState.SignedOut) || welcomeDone) {
            when (val current = state) {
                is SessionState.NoServer -> LoginScreen(container) { welcomeDone = true; showServerSetup = true }
                is SessionState.Loading -> LoadingView()
                is SessionState.SignedOut -> LoginScreen(container) { welcomeDone = true; showServerSetup = true }
                is SessionState.NeedsConsent -> ConsentScreen(container)
                is SessionState.SignedIn -> MainScaffold(container, current.account)
                is SessionState.Banned -> MessageView(
                    title = "这位用户已被封禁",
                    message = current.message,
                    primary = "更换服务器" to { welcomeDone = true; showServerSetup = true },
                    secondary = "退出登录" to { scope.launch { container.session.logout() } },
                )
                is SessionState.Unavailable -> MessageView(
                    title = "连不上服务器",
                    message = current.message,
                    primary = "重试" to { welcomeDone = true; scope.launch { container.session.bootstrap() } },
                    secondary = "更换服务器" to { welcomeDone = true; showServerSetup = true },
                )
                else -> {}
            }
        } else {
            // 没配服务器或登出后，先给一个欢迎页再进登录。
            WelcomeScreen(
                onStart = ::start,
                startLabel = "使用 GitHub 登录",
            )
        }
    }
}

/**
 * A full-screen centered spinner with a label, used both for the Loading state and while an auth
 * code is being exchanged.
 */
@Composable
private fun LoadingView() {
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(
            text = "正在载入…",
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Centered title, message and two stacked buttons. Each Pair holds a button label first and its
 * click action second.
 */
@Composable
private fun MessageView(
    title: String,
    message: String,
    primary: Pair<String, () -> Unit>,
    secondary: Pair<String, () -> Unit>,
) {
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(onClick = primary.second) { Text(primary.first) }
        Button(onClick = secondary.second, modifier = Modifier.padding(top = 8.dp)) {
            Text(secondary.first)
        }
    }
}
