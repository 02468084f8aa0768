package sc.eidolon.nativeapp.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun EidolonApi.post(body: String?, path: String): String {
    return withContext(Dispatchers.IO) {
        // A null body is sent as an empty JSON body rather than being left out, so the request
        // stays a POST.
        val request = Request.Builder()
            .url(url(path))
            .post((body.orEmpty()).toRequestBody(EidolonApi.JSON))
            .build()
        execute(http.api, request).use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiError.from(response.code, text, response.header("Retry-After"))
            }
            text
        }
    }
}
