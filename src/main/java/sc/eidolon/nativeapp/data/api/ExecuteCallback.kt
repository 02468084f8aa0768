/*
 * Bridges an asynchronous OkHttp call into a suspended coroutine, logging failures and resuming
 * with either the exception or the response.
 */
package sc.eidolon.nativeapp.data.api

import android.util.Log
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ExecuteCallback internal constructor(
    private val continuation: CancellableContinuation<Response>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val path = call.request().url.encodedPath
        Log.w("EidolonNative", "request failed $path: ${e.javaClass.simpleName} ${e.message.orEmpty()}")
        // Resume only while the coroutine is still waiting, so a cancelled caller does not receive
        // the error.
        if (continuation.isActive) continuation.resumeWithException(e)
    }
    override fun onResponse(call: Call, response: Response) {
        // A cancelled caller never reads the response, so it is closed here to release its body.
        if (continuation.isActive) continuation.resume(response) else response.close()
    }
}
