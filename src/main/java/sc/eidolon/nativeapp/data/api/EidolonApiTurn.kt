package sc.eidolon.nativeapp.data.api

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules
import sc.eidolon.nativeapp.model.TurnEvent

/** 发送一轮的流式回复，转成 TurnEvent 流。 */
internal fun EidolonApi.turn(text: String, ownKeys: OwnKeysRequest, conversationId: String): Flow<TurnEvent> = flow {
    val body = TurnRequestDto(text = text, ownKeys = OwnKeysRules.turnOnly(ownKeys))
    val request = Request.Builder()
        .url(url("/api/conversations/$conversationId/turns"))
        .header("Accept", "text/event-stream")
        .post(json.encodeToString(TurnRequestDto.serializer(), body).toRequestBody(EidolonApi.JSON))
        .build()
    val call = http.sse.newCall(request)
    // 让取消立刻掐断 SSE（否则阻塞读循环退不出来）。
    currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
    val response = try {
        call.execute()
    } catch (error: IOException) {
        // A cancel from the completion handler surfaces as an IOException. Report it as
        // cancellation instead of a network error.
        currentCoroutineContext().ensureActive()
        throw error
    }
    try {
        if (!response.isSuccessful) {
            throw ApiError.from(response.code, response.body?.string().orEmpty(), response.header("Retry-After"))
        }
        // A successful response with no body is treated as a server error.
        val source = response.body?.source() ?: throw ApiError.from(500, "空的回复流")
        val decoder = SseDecoder()
        val buffer = okio.Buffer()
        while (true) {
            currentCoroutineContext().ensureActive()
            // Each read takes at most 8192 bytes. The decoder holds any partial block until more
            // bytes arrive.
            if (source.read(buffer, 8192L) == -1L) break
            for (block in decoder.feed(buffer.readByteArray())) {
                val event = TurnEventParser.parse(block, json) ?: continue
                emit(event)
                // Done and Error end the turn. Return at once rather than waiting for the server
                // to close the stream.
                if (event is TurnEvent.Done || event is TurnEvent.Error) return@flow
            }
        }
        // Flush the last block if the stream ended without a trailing separator.
        for (block in decoder.finish()) {
            val event = TurnEventParser.parse(block, json) ?: continue
            emit(event); if (event is TurnEvent.Done || event is TurnEvent.Error) break
        }
    } finally {
        response.close()
    }
}
