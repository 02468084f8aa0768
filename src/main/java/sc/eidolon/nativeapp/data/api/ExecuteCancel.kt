package sc.eidolon.nativeapp.data.api

import kotlinx.coroutines.CompletionHandler
import okhttp3.Call

/**
 * 取消监听：协程被取消时立刻 cancel OkHttp Call，请求马上停（见 [execute] 的 suspendCancellableCoroutine）。
 */
internal class ExecuteCancel(private val call: Call) : CompletionHandler {
    /**
     * Runs on any completion, including normal completion, so cancelling a call that already
     * finished must do no harm.
     */
    override fun invoke(cause: Throwable?) { call.cancel() }
}
