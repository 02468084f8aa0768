/*
 * Keeps the app's session state in one StateFlow and moves it between Loading, NoServer,
 * SignedOut, SignedIn, NeedsConsent, Banned and Unavailable. bootstrap is the central path: it
 * reads the saved server address and writes it and the deploymentId into the shared serverState
 * before any request. It then fetches health and the account with retries and maps each error to a
 * state. useServer, sign-in and consent call the API and then run bootstrap. The logout and delete
 * methods clear local keys, the user and cookies, and end in SignedOut.
 */
package sc.eidolon.nativeapp.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sc.eidolon.nativeapp.data.api.ApiError
import sc.eidolon.nativeapp.data.api.EidolonApi
import sc.eidolon.nativeapp.data.api.HealthDto
import sc.eidolon.nativeapp.data.local.CookieStore
import sc.eidolon.nativeapp.data.local.OwnKeysStore
import sc.eidolon.nativeapp.data.local.PreferencesStore
import sc.eidolon.nativeapp.data.local.ServerState
import sc.eidolon.nativeapp.data.local.ServerStore
import sc.eidolon.nativeapp.data.local.ServerUrl
import sc.eidolon.nativeapp.model.Account

/**
 * 全局登录/应答状态机。路由、鉴权刷新、退出、删号都从这里走，页面不各自判断登录。
 * cookie 只在 401、封禁、换服、退出/删号时清。鉴权交给 cookie 库，这里不保管 token。
 */
class SessionController(
    private val api: EidolonApi,
    private val serverStore: ServerStore,
    private val prefs: PreferencesStore,
    private val cookieStore: CookieStore,
    private val ownKeysStore: OwnKeysStore,
    private val serverState: ServerState,
) {
    /**
     * Stays Loading until bootstrap or another method here sets it.
     */
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /** 当前服务器地址（null=没在用任何服务器）。页面读它展示/刷新连接信息，不进 Flow。 */
    var serverUrl: String? = null
        /**
         * Only bootstrap, useServer and prepareServer write this field.
         */
        private set

    /** 已登录时的账户，否则 null。 */
    val account: Account?
        get() = (state.value as? SessionState.SignedIn)?.account

    /**
     * 暖启 / 手动刷新：health（取 deploymentId）→ account。
     * 401 → 清 cookie 回登录；403consent → 要同意；封禁 → Banned；Origin 被拒 / 断网
     * → Unavailable。
     */
    suspend fun bootstrap(knownHealth: HealthDto? = null) {
        val url = serverStore.current()
        if (url == null) {
            serverState.url = null
            serverState.deploymentId = null
            serverUrl = null
            _state.value = SessionState.NoServer
            return
        }
        serverUrl = url
        // URL 交给网络层。
        serverState.url = url
        // Null when no health was passed in, so a value left from an earlier server is dropped
        // until the health step fills it.
        serverState.deploymentId = knownHealth?.deploymentId
        _state.value = SessionState.Loading
        try {
            // 已探过 health 就复用，不再请求。
            serverState.deploymentId = withRetry { (knownHealth ?: api.health()).deploymentId }
            // Runs only after health succeeds, so a health failure skips the account fetch.
            val acc = withRetry { api.account() }
            // Stores the user id before entering SignedIn; clearCurrentUser reads it back later.
            prefs.setUser(acc.id, acc.name)
            _state.value = SessionState.SignedIn(acc)
        } catch (e: ApiError) {
            when {
                e.isUnauthorized -> {
                    // cookie 失效 → 清身份区回登录。
                    cookieStore.clear()
                    _state.value = SessionState.SignedOut
                }
                // Unlike 401 and a ban, consent does not clear the cookie.
                e.isConsentRequired -> _state.value = SessionState.NeedsConsent
                e.isBanned -> {
                    cookieStore.clear()
                    _state.value = SessionState.Banned(e.message)
                }
                // 请求的 Origin 对不上：不清身份——纯配置问题。
                e.isOriginRejected -> _state.value =
                    SessionState.Unavailable("服务器拒绝了请求来源（Origin）。原生客户端需要和服务器使用同一个地址。")
                // 其它错误不是鉴权失败，不清 cookie。
                else -> _state.value = SessionState.Unavailable(e.message)
            }
        } catch (e: CancellationException) {
            throw e // 协程被取消要往上传，不吞
        } catch (e: Exception) {
            // Covers non-ApiError failures, including the last error that withRetry rethrows after
            // three failed tries.
            _state.value = SessionState.Unavailable(e.message ?: "连不上服务器")
        }
    }

    /** [block] 遇断连/5xx 最多试 3 次，中间退避 0.5s、1.2s。 */
    private suspend fun <T> withRetry(block: suspend () -> T): T {
        var lastErr: Exception? = null
        // repeat is inline, so return block() exits withRetry itself. If every try fails, the
        // waits are 500 ms after try 0, 1200 ms after try 1 and none after try 2, which is 1.7 s
        // in total.
        repeat(3) { i ->
            try {
                return block()
            } catch (e: ApiError) {
                // A 401 or 403 is thrown on the first try, with no delay.
                if (e.status < 500) throw e // 4xx 非瞬时，不重试
                lastErr = e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastErr = e
            }
            if (i < 2) delay(if (i == 0) 500L else 1200L)
        }
        // After three caught failures lastErr is non-null, so the fallback exception is never
        // reached in practice.
        throw lastErr ?: IllegalStateException("连不上服务器")
    }

    /** 按错误类别把状态机切到对应状态（清 cookie 归状态机）。 */
    fun onError(error: ApiError) {
        // Unlike bootstrap, this ignores Origin rejections and other errors and leaves the state
        // unchanged.
        when {
            error.isUnauthorized -> {
                cookieStore.clear()
                _state.value = SessionState.SignedOut
            }
            error.isConsentRequired -> _state.value = SessionState.NeedsConsent
            error.isBanned -> {
                cookieStore.clear()
                _state.value = SessionState.Banned(error.message)
            }
        }
    }

    /**
     * 使用一台服务器（续用已存 / 输新地址）：规范化 → 探 health → 存档 → 跑 bootstrap。
     *
     * 换了服务器时清 deploymentId 与 cookie。探测或后续步骤失败时把 serverState 恢复成之前的
     * 地址与 deploymentId。
     *
     * @return [Result] Success 携规范化后的地址；失败携可展示的错误（地址格式不对也是 Failure）。
     */
    suspend fun useServer(input: String): Result<String> {
        val url = ServerUrl.normalize(input)
            ?: return Result.failure(IllegalArgumentException("地址要以 http:// 或 https:// 开头"))
        val prevUrl = serverState.url
        val prevDeployment = serverState.deploymentId
        // Compares with serverUrl, falling back to serverState.url when no server is in use. For
        // example, if serverUrl is null and serverState.url already equals the normalized input,
        // this is false and cookies are kept.
        val serverChanged = url != (serverUrl ?: prevUrl)
        // 探测要打到新地址；换服时旧的 deploymentId 不再适用。
        serverState.url = url
        if (serverChanged) serverState.deploymentId = null
        try {
            // Probes before saving, so an address that never answers health is not saved.
            val health = withRetry { api.health() }
            serverStore.save(url)
            serverUrl = url
            if (serverChanged) cookieStore.clear()
            // bootstrap catches its own errors and puts them into state. An account failure
            // therefore still returns success here, and the state carries the error.
            bootstrap(knownHealth = health)
            return Result.success(url)
        } catch (e: CancellationException) {
            // 被取消：新地址还没保存时恢复之前的地址，再把取消传下去。
            if (serverUrl != url) {
                // serverUrl equals url once the save has finished, so this restore happens only
                // when cancelled before that point.
                serverState.url = prevUrl
                serverState.deploymentId = prevDeployment
            }
            throw e
        } catch (e: Exception) {
            serverState.url = prevUrl
            serverState.deploymentId = prevDeployment
            return Result.failure(e)
        }
    }

    /**
     * 只规范化并保存地址，不探测。地址变了就清 deploymentId 与 cookie；原本没有服务器时转到登录态。
     * @return 地址无法规范化时 false。
     */
    suspend fun prepareServer(input: String): Boolean {
        val url = ServerUrl.normalize(input) ?: return false
        // When serverUrl is null, any valid input counts as changed and clears cookies.
        val changed = serverUrl != url
        serverUrl = url
        serverState.url = url
        if (changed) {
            serverState.deploymentId = null
            cookieStore.clear()
        }
        serverStore.save(url)
        // Only NoServer is moved to SignedOut; any other state is left as is.
        if (_state.value is SessionState.NoServer) _state.value = SessionState.SignedOut
        return true
    }

    /** dev 登录 → 重走 bootstrap 进已登录。错误原样放进 Result；取消照常传出。 */
    suspend fun signInDev(name: String): Result<Unit> = runCatching {
        // If devLogin fails, bootstrap is skipped; errors inside bootstrap go to state, not to the
        // Result.
        api.devLogin(name.trim())
        bootstrap()
    }.onFailure { if (it is CancellationException) throw it }

    /** 兑换移动端登录 code，成功再走 bootstrap 升到 SignedIn。 */
    suspend fun exchangeMobileSignIn(code: String): Result<Unit> {
        // Follows the same pattern as signInDev, written as an explicit try that rethrows
        // cancellation.
        return try {
            api.exchangeMobileSignIn(code.trim())
            bootstrap()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 点「同意」→ 通知服务器 → 重走 bootstrap。 */
    suspend fun consent(): Result<Unit> = runCatching {
        // If the API call fails, bootstrap does not run and the state stays as it was.
        api.consent()
        bootstrap()
    }

    /**
     * 切换外联通知。服务器接受后把 [SessionState.SignedIn.account] 里的设置改成新值；
     * 失败则不改本地态。错误原样放进 Result。
     */
    suspend fun setReachOuts(on: Boolean): Result<Unit> = runCatching {
        // The local copy changes only after the server accepts. When not SignedIn, only the server
        // call is made.
        api.setReachOuts(on)
        val current = _state.value
        if (current is SessionState.SignedIn) {
            _state.value = SessionState.SignedIn(current.account.copy(reachOuts = on))
        }
    }

    /** 退出：清当前用户的本地钥匙与身份、清 cookie。错误原样放进 Result。 */
    suspend fun logout(): Result<Unit> = runCatching {
        // 服务器退出失败也照样清本地。
        runCatching { api.logout() }
        // The inner runCatching swallows a server logout failure, so local clearing still happens.
        clearCurrentUser()
        cookieStore.clear()
        _state.value = SessionState.SignedOut
    }

    /** 注销全部设备，再清本地用户与 cookie。错误原样放进 Result。 */
    suspend fun logoutEverywhere(): Result<Unit> = runCatching {
        // If this call fails, nothing local is cleared and the state is unchanged, unlike logout.
        api.logoutEverywhere()
        clearCurrentUser()
        cookieStore.clear()
        _state.value = SessionState.SignedOut
    }

    /** 不可逆删号，成功后清本地用户与 cookie。错误原样放进 Result。 */
    suspend fun deleteAccount(): Result<Unit> = runCatching {
        // A failed delete leaves local keys, the cookie and the state untouched.
        api.deleteAccount()
        clearCurrentUser()
        cookieStore.clear()
        _state.value = SessionState.SignedOut
    }

    /**
     * 清当前用户的本地钥匙——置空 userId 之前先清，避免丢 userId 后找不到要清的那份。纯本地（不碰网络）。
     */
    private suspend fun clearCurrentUser() {
        // The userId must be read before clearUser removes it. If no userId is stored, no keys are
        // cleared.
        prefs.userId()?.let { ownKeysStore.clear(it) }
        prefs.clearUser()
    }
}
