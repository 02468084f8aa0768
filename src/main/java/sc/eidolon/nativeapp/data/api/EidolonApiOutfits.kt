package sc.eidolon.nativeapp.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import sc.eidolon.nativeapp.model.OutfitCard

internal suspend fun EidolonApi.outfits(url: String): List<OutfitCard> {
    return withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().build()
        // The body is read in full before the status check, so error responses still pass their
        // text to ApiError.
        execute(http.api, request).use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiError.from(response.code, raw, response.header("Retry-After"))
            }
            json.decodeFromString<OutfitListDto>(raw).toDomain(url)
        }
    }
}
