/*
 * Holds the editable state of the server connection form as Compose state, with two optional
 * credential pairs: a Cloudflare Access client ID and secret, and an HTTP basic auth user and
 * password. On construction it loads saved credentials from AccessStore, prefills the fields and
 * expands each section that has saved values. connect() checks that each pair is either fully
 * filled or fully blank, then saves or clears each pair, then calls useServer with the URL. busy,
 * error and connected report the progress to the UI.
 */
package sc.eidolon.nativeapp.ui.setup

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import sc.eidolon.nativeapp.data.local.AccessStore
import sc.eidolon.nativeapp.session.SessionController

/// 服务器设置界面的状态：填写服务器地址和可选凭证并连接。
class ServerSetupViewModel(
    private val session: SessionController,
    private val accessStore: AccessStore,
) : ViewModel() {
    var url by mutableStateOf("https://server.example")
    var clientId by mutableStateOf("")
    var clientSecret by mutableStateOf("")
    var showAccess by mutableStateOf(false)

    // HTTP 基本认证
    var basicUser by mutableStateOf("")
    var basicPassword by mutableStateOf("")
    var showBasic by mutableStateOf(false)

    /**
     * Set only inside the launched coroutine, from the start of saving until useServer returns or
     * saving throws; connect() returns early while it is true.
     */
    var busy by mutableStateOf(false)
    /**
     * Holds the last message shown to the user and is cleared when an attempt passes validation.
     */
    var error: String? by mutableStateOf(null)
    /**
     * Becomes true only when useServer succeeds, and nothing here sets it back to false.
     */
    var connected by mutableStateOf(false)

    init {
        // 预填已保存的凭证，
        // 并在具有凭证时展开对应区域。
        viewModelScope.launch {
            accessStore.load()
            accessStore.current()?.let {
                clientId = it.clientId
                clientSecret = it.clientSecret
                showAccess = true
            }
            accessStore.currentBasic()?.let {
                basicUser = it.username
                basicPassword = it.password
                showBasic = true
            }
        }
    }

    fun connect() {
        // 正在连接时忽略重复调用。
        if (busy) return
        val cid = clientId.trim()
        val secret = clientSecret.trim()
        // 每对凭证要么都填，要么都不填。
        if (cid.isBlank() != secret.isBlank()) {
            error = "Cloudflare Access 的 Client ID 和 Secret 要一起填"
            return
        }
        val user = basicUser.trim()
        val pass = basicPassword.trim()
        if (user.isBlank() != pass.isBlank()) {
            error = "HTTP 基本认证的用户名和密码要一起填"
            return
        }
        viewModelScope.launch {
            busy = true
            error = null
            // 先保存两种凭证，再连接服务器。
            try {
                // A blank pair clears what is stored, so emptying both fields removes previously
                // saved credentials.
                if (cid.isBlank()) accessStore.clear() else accessStore.save(cid, secret)
                if (user.isBlank()) accessStore.clearBasic() else accessStore.saveBasic(user, pass)
            } catch (e: Exception) {
                // 保存失败时报告错误，而不是让异常从 viewModelScope 传播。
                busy = false
                error = e.message ?: "访问凭证没能保存"
                return@launch
            }
            // The URL is passed without trimming, unlike the credentials.
            val result = session.useServer(url)
            busy = false
            result
                .onSuccess {
                    Log.i(TAG, "connected to $it")
                    connected = true
                }
                .onFailure { e ->
                    // 完整日志，以便失败时用 adb/logcat 抓根因 ——
                    // error 字符串是精简的用户提示。
                    Log.e(TAG, "connect failed", e)
                    // For example, an IOException with the message "timeout" becomes "IOException:
                    // timeout". A null or blank message leaves only the class name.
                    error = e.javaClass.simpleName +
                        (e.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
                }
        }
    }

    companion object {
        private const val TAG = "EidolonNative"
    }
}
