/*
 * Wraps the runtime server's HTTP endpoints in suspend functions and flows that turn JSON bodies
 * into domain models. Each public call builds a URL from the current base URL plus a fixed path
 * and picks one of the OkHttp clients held by the factory. It then goes through a few private
 * helpers (getRaw, post and postBody, put, deleteNoContent) that run on the IO dispatcher, await
 * the call through execute and turn any non-2xx status into an ApiError. Reified helpers such as
 * getJson and postJson add JSON encoding and decoding on top of those. The two streaming calls,
 * pushEvents and turn, instead run a blocking read loop over a server-sent event body, feed raw
 * bytes to an SseDecoder and emit decoded events, cancelling the HTTP call when the collecting
 * coroutine's job completes.
 */
package sc.eidolon.nativeapp.data.api

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer
import sc.eidolon.nativeapp.core.eidolonJson
import sc.eidolon.nativeapp.model.Account
import sc.eidolon.nativeapp.model.AffinityStatus
import sc.eidolon.nativeapp.model.CallSetup
import sc.eidolon.nativeapp.model.Character
import sc.eidolon.nativeapp.model.Conversation
import sc.eidolon.nativeapp.model.DataPackageCategory
import sc.eidolon.nativeapp.model.DataPackageImported
import sc.eidolon.nativeapp.model.DrawOutcome
import sc.eidolon.nativeapp.model.GiftInfo
import sc.eidolon.nativeapp.model.GiftState
import sc.eidolon.nativeapp.model.GivenGift
import sc.eidolon.nativeapp.model.HerAchievements
import sc.eidolon.nativeapp.model.KeyCheckResponse
import sc.eidolon.nativeapp.model.LatestConversation
import sc.eidolon.nativeapp.model.LlmModelsRequest
import sc.eidolon.nativeapp.model.LlmModelsResponse
import sc.eidolon.nativeapp.model.Memory
import sc.eidolon.nativeapp.model.OutfitCard
import sc.eidolon.nativeapp.model.OwnKeysRequest
import sc.eidolon.nativeapp.model.OwnKeysRules
import sc.eidolon.nativeapp.model.OwnLlmRequest
import sc.eidolon.nativeapp.model.OwnMemoryLlmRequest
import sc.eidolon.nativeapp.model.OwnSttRequest
import sc.eidolon.nativeapp.model.OwnTtsRequest
import sc.eidolon.nativeapp.model.ProducerProfile
import sc.eidolon.nativeapp.model.ReachOutModel
import sc.eidolon.nativeapp.model.Recorded
import sc.eidolon.nativeapp.model.ResetOutcome
import sc.eidolon.nativeapp.model.Stats
import sc.eidolon.nativeapp.model.SttCheckResponse
import sc.eidolon.nativeapp.model.TurnEvent

/**
 * The REST client for the runtime server. The base URL is read from `baseUrl` on every request,
 * and a failed response surfaces as a typed [ApiError] via [ApiError.from].
 */
public class EidolonApi(
    internal val http: HttpFactory,
    private val baseUrl: () -> String?,
) {

    /** The app-wide JSON configuration. */
    internal val json: Json = eidolonJson

    // --- Auth ----------------------------------------------------------------

    /** Discover which sign-in entries to offer. */
    public suspend fun providers(): AuthProvidersDto = getJson("/api/auth/providers", client = http.api)

    /**
     * Uses the probe client rather than the api client, and the body is decoded straight into
     * HealthDto through getJson.
     */
    public suspend fun health(): HealthDto = getJson("/api/health", client = http.probe)

    /** Nickname-only dev login. */
    public suspend fun devLogin(name: String) {
        // Sends a JSON body and ignores the response text, but any non-2xx status still throws
        // from postBody.
        postNoContent("/api/auth/dev-login", body = json.encodeToString(DevLoginRequest.serializer(), DevLoginRequest(name)))
    }

    /** Trades a one-time mobile sign-in code for a session. */
    public suspend fun exchangeMobileSignIn(code: String) {
        // Works the same way as devLogin: the code travels in the JSON body, not in the URL, and a
        // rejected code surfaces as an ApiError.
        postNoContent("/api/auth/mobile/exchange", body = json.encodeToString(MobileExchangeRequest.serializer(), MobileExchangeRequest(code)))
    }

    public suspend fun logout() {
        // Posts with no body; postBody turns the null into an empty JSON-typed request body.
        postNoContent("/api/auth/logout")
    }

    // --- Account -------------------------------------------------------------

    public suspend fun account(): Account =
        getJson<AccountDto>("/api/account", client = http.probe).toDomain()

    /** Turns the account's reach-out messages on or off. */
    public suspend fun setReachOuts(on: Boolean) {
        // A PUT whose response body is read but dropped; only the status decides success.
        putNoContent("/api/account/reach-outs", body = json.encodeToString(ReachOutSwitchRequest.serializer(), ReachOutSwitchRequest(on)))
    }

    // --- Profile -------------------------------------------------------------

    public suspend fun profile(): ProducerProfile =
        getJson<ProfileDto>("/api/profile", client = http.api).toDomain()

    /**
     * Unlike the putNoContent callers, the server's reply is decoded as the saved profile, so the
     * returned value reflects what the server stored.
     */
    public suspend fun saveProfile(request: ProfileRequest): ProducerProfile {
        val data = put("/api/profile", body = json.encodeToString(ProfileRequest.serializer(), request))
        return json.decodeFromString(ProfileDto.serializer(), data).toDomain()
    }

    // --- Stats ---------------------------------------------------------------

    public suspend fun stats(range: String): Stats =
        getJson<StatsDto>("/api/stats", query = mapOf("range" to range), client = http.api).toDomain()

    // --- Gifts & affinity ----------------------------------------------------

    public suspend fun giftCatalog(): List<GiftInfo> =
        getJson<List<GiftDto>>("/api/gifts/catalog", client = http.api).map { it.toDomain() }

    public suspend fun gifts(): GiftState =
        getJson<GiftsStateDto>("/api/gifts", client = http.api).toDomain()

    /**
     * The all flag is sent in the JSON body, and the response decodes to DrawResultDto before
     * being mapped to DrawOutcome.
     */
    public suspend fun drawGifts(all: Boolean): DrawOutcome =
        postJson<DrawRequest, DrawResultDto>("/api/gifts/draws", DrawRequest(all = all)).toDomain()

    /**
     * The character id is part of the path, and the gift id goes in the JSON body.
     */
    public suspend fun giveGift(characterId: String, giftId: String): GivenGift =
        postJson<GiveGiftRequest, GivenDto>("/api/characters/$characterId/gifts", GiveGiftRequest(giftId)).toDomain()

    /**
     * A POST with an empty body whose response is still decoded, which is why it goes through
     * postJsonNoBody rather than postNoContent.
     */
    public suspend fun useResetCard(): ResetOutcome =
        postJsonNoBody<ResetResultDto>("/api/gifts/resets").toDomain()

    /**
     * Returns null when the server answers 2xx with a blank body or the literal null; an error
     * status still throws from getRaw.
     */
    public suspend fun affinity(characterId: String): AffinityStatus? =
        getJsonOrNull<AffinityStatusDto>("/api/characters/$characterId/affinity")?.toDomain()

    public suspend fun characterAchievements(characterId: String): HerAchievements? =
        getJsonOrNull<HerAchievementsDto>("/api/characters/$characterId/achievements")?.toDomain()

    // --- Data portability ----------------------------------------------------

    /** Checks that an export of the selected categories would succeed, without downloading it.
     *  On success the body is ignored. */
    public suspend fun checkDataPackageExport(categories: List<DataPackageCategory>) {
        // Runs on the IO dispatcher even though execute suspends, because reading the error body
        // with string() blocks.
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url("/api/account/data-package/export-check", includeQuery(categories)))
                .get()
                .build()
            // The transfer client serves all three data-package calls. The response is closed by
            // use, and its body is read only when the status fails; no Retry-After header is
            // passed to ApiError.from on these paths.
            execute(http.transfer, request).use { response ->
                if (!response.isSuccessful) throw ApiError.from(response.code, response.body?.string().orEmpty())
            }
        }
    }

    /** Streams the data package for the selected categories straight into [writeTo]. */
    public suspend fun exportDataPackage(categories: List<DataPackageCategory>, writeTo: (InputStream) -> Unit) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url("/api/account/data-package", includeQuery(categories)))
                .get()
                .build()
            execute(http.transfer, request).use { response ->
                if (!response.isSuccessful) throw ApiError.from(response.code, response.body?.string().orEmpty())
                // Reached only after a 2xx status; a missing body is reported as an ApiError with
                // code 500.
                val body = response.body ?: throw ApiError(500, "空的导出数据")
                // writeTo runs on the IO dispatcher and must finish reading before it returns,
                // because the stream is closed right after it and the response is closed when the
                // outer use ends.
                body.byteStream().use(writeTo)
            }
        }
    }

    public suspend fun importDataPackage(
        categories: List<DataPackageCategory>,
        body: RequestBody,
    ): DataPackageImported =
        withContext(Dispatchers.IO) {
            // The caller's RequestBody is sent as is, so its media type and length come from the
            // caller.
            val request = Request.Builder()
                .url(url("/api/account/data-package", includeQuery(categories)))
                .post(body)
                .build()
            // The body is read in full before the status check, so the same text serves either as
            // error detail or as the JSON to decode.
            execute(http.transfer, request).use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw ApiError.from(response.code, text)
                json.decodeFromString(DataPackageImportedDto.serializer(), text).toDomain()
            }
        }

    public suspend fun logoutEverywhere() {
        postNoContent("/api/account/logout-everywhere")
    }

    /**
     * Joins the wire names with commas into one include parameter. For two categories with wire
     * names a and b this gives include=a,b, and an empty list sends include with an empty value.
     */
    private fun includeQuery(categories: List<DataPackageCategory>): Map<String, String> =
        mapOf("include" to categories.joinToString(",") { it.wire })

    // --- Push ----------------------------------------------------------------

    /**
     * Opens the account's push event stream (`/api/push/stream`, server-sent events) as a cold
     * [Flow]: each decoded event is emitted. Cancelling the collector cancels the HTTP call, and
     * one [pushEvents] collection is one connection that ends when the server closes it or it errors.
     * A failed open throws a typed [ApiError]; frames that don't decode are skipped.
     */
    public fun pushEvents(): Flow<PushEventDto> = flow {
        // Built inside the flow block, so the base URL is read afresh on each collection, and a
        // missing base URL throws from url() only at that point.
        val request = Request.Builder()
            .url(url("/api/push/stream"))
            .header("Accept", "text/event-stream")
            .get()
            .build()
        // The push client's call is run with the blocking execute below, and flowOn keeps that
        // blocking work on the IO dispatcher.
        val call = http.push.newCall(request)
        // The completion handler cancels the call whenever the collector's job ends, which also
        // unblocks a read that is stuck in source.read.
        currentCoroutineContext().job.invokeOnCompletion { call.cancel() }

        // execute() blocks this flow's thread until the response headers arrive or the call fails.
        val response = try {
            call.execute()
        } catch (e: IOException) {
            // A cancelled collector aborts the in-flight call — that's a clean stop, not an error.
            currentCoroutineContext().ensureActive()
            throw e
        }
        // use closes the response when the loop ends, on an error, and on cancellation.
        response.use {
            if (!it.isSuccessful) {
                // The Retry-After header, when present, is handed to ApiError.from together with
                // the status and the body text.
                throw ApiError.from(it.code, it.body?.string().orEmpty(), it.header("Retry-After"))
            }
            // A 2xx response without a body is reported as an ApiError with code 500.
            val source = it.body?.source() ?: throw ApiError(500, "空的推送流")
            // A new decoder is created for each connection and fed every chunk in order, so any
            // state it keeps between chunks belongs to this stream only.
            val decoder = SseDecoder()
            val buffer = Buffer()
            while (true) {
                // Checked on every pass so that a cancelled collector stops before the next
                // blocking read.
                currentCoroutineContext().ensureActive()
                // Reads at most 8192 bytes into the buffer; -1 means the server closed the stream,
                // which ends the flow normally.
                val read = source.read(buffer, 8192)
                if (read == -1L) break
                // readByteArray drains the buffer, so each chunk reaches the decoder exactly once.
                for (payload in decoder.feed(buffer.readByteArray())) {
                    // A payload that isn't valid PushEventDto JSON becomes null and is skipped,
                    // and the connection stays open.
                    val dto = runCatching { json.decodeFromString(PushEventDto.serializer(), payload) }
                        .getOrNull() ?: continue
                    emit(dto)
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    public suspend fun consent() {
        // Both consent flags are always sent as true; the method takes no arguments.
        postNoContent("/api/account/consent", body = json.encodeToString(ConsentRequest.serializer(), ConsentRequest(true, true)))
    }

    public suspend fun deleteAccount() {
        // The confirmation flag in the request body is always true.
        postNoContent("/api/account/delete", body = json.encodeToString(DeleteAccountRequest.serializer(), DeleteAccountRequest(true)))
    }

    // --- Conversation setup --------------------------------------------------

    public suspend fun characters(): List<Character> =
        getJson<List<CharacterDto>>("/api/characters", client = http.api).map { it.toDomain() }

    /** Fetch the ICE server config for a call; the `own` set is only sent when it isn't empty. */
    public suspend fun callSetup(conversationId: String, own: List<String>): CallSetup {
        // For conversationId c1 and own [x, y] the query is conversation=c1&own=x,y; with own
        // empty, only conversation=c1 is sent.
        val query = buildMap {
            put("conversation", conversationId)
            if (own.isNotEmpty()) put("own", own.joinToString(","))
        }
        return getJson<CallSetupDto>("/api/ice-servers", query = query, client = http.api).toDomain()
    }

    /** Fetch the outfit catalog found at [url]. */
    public suspend fun outfits(url: String): List<OutfitCard> =
        loadOutfits(url)

    // --- Conversations -------------------------------------------------------

    public suspend fun latestConversations(): List<LatestConversation> =
        getJson<List<LatestConversationDto>>("/api/conversations/latest", client = http.api).map { it.toDomain() }

    /**
     * The character id goes in the query as character_id and is percent-encoded by
     * addQueryParameter inside url().
     */
    public suspend fun conversations(characterId: String): List<Conversation> =
        getJson<List<ConversationDto>>(
            "/api/conversations",
            query = mapOf("character_id" to characterId),
            client = http.api,
        ).map { it.toDomain() }

    /**
     * Posts the character id and returns the created conversation as decoded from the reply.
     */
    public suspend fun createConversation(characterId: String): Conversation =
        postJson<NewConversationRequest, ConversationDto>("/api/conversations", NewConversationRequest(characterId)).toDomain()

    public suspend fun deleteConversation(conversationId: String) {
        // Any 2xx status counts as success, and the response body is not read.
        deleteNoContent("/api/conversations/$conversationId")
    }

    /**
     * Reads one conversation's recorded timeline (GET /api/conversations/:id/messages). Each element
     * is routed by its `type` field: `reach_out` and `event` decode as their own shapes, anything
     * else decodes as a message. An element that fails to decode is dropped via `runCatching` so it
     * never fails the whole load.
     */
    public suspend fun messages(conversationId: String): List<Recorded> {
        // Fetched as raw text rather than through getJson so that each array element can be
        // decoded on its own.
        val data = getRaw("/api/conversations/$conversationId/messages", client = http.api)
        // If the top-level body is not a JSON array, this throws and the whole call fails; only
        // per-element errors are swallowed below.
        val elements = json.parseToJsonElement(data).jsonArray
        // mapNotNull keeps the element order and drops nulls, so a broken element leaves a gap
        // rather than a placeholder.
        return elements.mapNotNull { element ->
            runCatching {
                // An element that isn't a JSON object throws here and is dropped by runCatching
                // like any other decode failure.
                val obj = element.jsonObject
                // A type field that is missing or not a primitive yields null and falls through to
                // the message branch.
                when (obj.string("type")) {
                    "reach_out" -> json.decodeFromJsonElement(ReachOutDto.serializer(), obj).toRecorded()
                    "event" -> json.decodeFromJsonElement(EventDto.serializer(), obj).toRecorded()
                    else -> json.decodeFromJsonElement(MessageDto.serializer(), obj).toRecorded()
                }
            }.getOrNull()
        }
    }

    /** Send one turn and stream the reply as [TurnEvent]s. */
    public fun turn(conversationId: String, text: String, ownKeys: OwnKeysRequest? = null): Flow<TurnEvent> = flow {
        // Wrapping turnEvents in a fresh flow with emitAll keeps the request lazy until
        // collection, and flowOn moves its blocking reads onto the IO dispatcher.
        emitAll(turnEvents(text, ownKeys, conversationId))
    }.flowOn(Dispatchers.IO)

    // --- Memories ------------------------------------------------------------

    public suspend fun memories(): List<Memory> =
        getJson<List<MemoryDto>>("/api/memories", client = http.api).map { it.toDomain() }

    public suspend fun deleteMemory(id: Int) {
        // The numeric id is appended to the path; an unknown id surfaces as whatever error status
        // the server returns.
        deleteNoContent("/api/memories/$id")
    }

    public suspend fun clearMemories() {
        deleteNoContent("/api/memories")
    }

    // --- Own-keys (BYOK) -------------------------------------------------------

    public suspend fun checkLlm(request: OwnLlmRequest): KeyCheckResponse =
        postJson("/api/account/keys/llm/check", request)

    /**
     * The type arguments are inferred from the request and the declared return type, so postJson
     * encodes OwnMemoryLlmRequest and decodes KeyCheckResponse.
     */
    public suspend fun checkMemoryLlm(request: OwnMemoryLlmRequest): KeyCheckResponse =
        postJson("/api/account/keys/memory-llm/check", request)

    /** Checks own TTS settings; the server's answer is returned as raw JSON. */
    public suspend fun checkTts(request: OwnTtsRequest): JsonObject =
        postJson("/api/account/keys/tts/check", request)

    /** Checks own speech-to-text settings. */
    public suspend fun checkStt(request: OwnSttRequest): SttCheckResponse =
        postJson("/api/account/keys/stt/check", request)

    /** Lists the models available for the given LLM settings. */
    public suspend fun listLlmModels(request: LlmModelsRequest): LlmModelsResponse =
        postJson("/api/account/keys/llm/models", request)

    /** Asks the server for the own-keys exemption that applies to the given `own` value. */
    public suspend fun exemption(own: String): ExemptionDto =
        getJson("/api/account/keys/exemption", query = mapOf("own" to own), client = http.api)

    // --- Reach-out model --------------------------------------------------------

    /** The model the account's reach-outs are written with. */
    public suspend fun reachOutModel(): ReachOutModel =
        getJson<ReachOutModelDto>("/api/account/reach-out-model", client = http.api).toDomain()

    public suspend fun saveReachOutModel(request: OwnMemoryLlmRequest) {
        // Encodes the same request type that checkMemoryLlm uses and sends it with PUT, discarding
        // the reply.
        putNoContent("/api/account/reach-out-model", body = json.encodeToString(OwnMemoryLlmRequest.serializer(), request))
    }

    public suspend fun deleteReachOutModel() {
        deleteNoContent("/api/account/reach-out-model")
    }

    // --- Transport helpers ---------------------------------------------------

    private suspend fun loadOutfits(url: String): List<OutfitCard> {
        return withContext(Dispatchers.IO) {
            // The URL is used as given rather than built from baseUrl, so the catalog may be on
            // another host; an unparseable string throws from Request.Builder.url.
            val request = Request.Builder().url(url).get().build()
            execute(http.api, request).use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiError.from(response.code, raw, response.header("Retry-After"))
                }
                json.decodeFromString(OutfitListDto.serializer(), raw).toDomain(url)
            }
        }
    }

    /**
     * Every POST ends here: the body string, or an empty string when it is null, is sent with the
     * JSON media type on the api client.
     */
    private suspend fun postBody(body: String?, path: String): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url(path))
                .post((body.orEmpty()).toRequestBody(EidolonApi.JSON))
                .build()
            execute(http.api, request).use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw ApiError.from(response.code, text, response.header("Retry-After"))
                }
                // The raw text is returned so that each caller chooses whether to decode it or
                // drop it.
                text
            }
        }
    }

    /** 发送一轮的流式回复，转成 TurnEvent 流。 */
    private fun turnEvents(text: String, ownKeys: OwnKeysRequest?, conversationId: String): Flow<TurnEvent> = flow {
        // The ownKeys value goes through OwnKeysRules.turnOnly before it is placed in the request
        // body.
        val body = TurnRequestDto(text = text, ownKeys = OwnKeysRules.turnOnly(ownKeys))
        val request = Request.Builder()
            .url(url("/api/conversations/$conversationId/turns"))
            .header("Accept", "text/event-stream")
            .post(json.encodeToString(TurnRequestDto.serializer(), body).toRequestBody(EidolonApi.JSON))
            .build()
        // Turn replies use the sse client, not the push client.
        val call = http.sse.newCall(request)
        // 让取消立刻掐断 SSE（否则阻塞读循环退不出来）。
        currentCoroutineContext().job.invokeOnCompletion { call.cancel() }
        val response = try {
            call.execute()
        } catch (error: IOException) {
            // If the IOException came from the cancellation handler above, this throws a
            // cancellation exception instead of surfacing the IO failure.
            currentCoroutineContext().ensureActive()
            throw error
        }
        // The finally block closes the response on every exit: an error status, cancellation, the
        // early return after Done or Error, and end of stream.
        try {
            if (!response.isSuccessful) {
                throw ApiError.from(response.code, response.body?.string().orEmpty(), response.header("Retry-After"))
            }
            val source = response.body?.source() ?: throw ApiError(500, "空的回复流")
            val decoder = SseDecoder()
            val buffer = okio.Buffer()
            while (true) {
                currentCoroutineContext().ensureActive()
                // -1 means the server closed the body; any blocks still held by the decoder are
                // then handled below.
                if (source.read(buffer, 8192L) == -1L) break
                for (block in decoder.feed(buffer.readByteArray())) {
                    // Blocks for which the parser returns null are skipped without ending the
                    // stream.
                    val event = TurnEventParser.parse(block, json) ?: continue
                    emit(event)
                    // A Done or Error event ends the flow at once, without reading the rest of the
                    // stream, and the finally block still closes the response.
                    if (event is TurnEvent.Done || event is TurnEvent.Error) return@flow
                }
            }
            // finish() yields the blocks still pending in the decoder, and these go through the
            // same parse, emit and stop-on-Done-or-Error steps.
            for (block in decoder.finish()) {
                val event = TurnEventParser.parse(block, json) ?: continue
                emit(event); if (event is TurnEvent.Done || event is TurnEvent.Error) break
            }
        } finally {
            response.close()
        }
    }

    private fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        // Called for each request, so a changed base URL takes effect on the next call; a null or
        // unparseable base throws before any network work.
        val base = baseUrl()?.toHttpUrl() ?: throw IllegalStateException("没有设置服务器地址")
        val builder = base.newBuilder().encodedPath(path)
        // addQueryParameter percent-encodes each value and appends it, so a name already present
        // on the base is added again rather than replaced.
        query.forEach { (name, value) -> builder.addQueryParameter(name, value) }
        return builder.build()
    }

    /**
     * Runs [request] and awaits the response, cancelling the underlying OkHttp call when the calling
     * coroutine is cancelled. The caller owns the returned [Response] and must close it (use{}).
     */
    internal suspend fun execute(client: OkHttpClient, request: Request): Response =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the OkHttp call, and runCatching keeps any
            // exception thrown by cancel out of the cancellation handler.
            cont.invokeOnCancellation { runCatching { call.cancel() } }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // If the continuation has already been cancelled or resumed, the failure
                        // is dropped.
                        if (!cont.isActive) return
                        // A failure caused by cancel() cancels the continuation; any other
                        // IOException resumes the caller with that exception.
                        if (call.isCanceled()) cont.cancel(e) else cont.resumeWithException(e)
                    }
                    override fun onResponse(call: Call, response: Response) {
                        // If the continuation is cancelled before the response is delivered, the
                        // lambda closes the response so its connection is released; otherwise the
                        // caller takes ownership.
                        cont.resume(response) { runCatching { response.close() } }
                    }
                },
            )
        }

    private suspend fun getRaw(
        path: String,
        query: Map<String, String> = emptyMap(),
        client: OkHttpClient = http.api,
    ): String = withContext(Dispatchers.IO) {
        // The URL and query come from url(), so a missing base URL throws here before execute
        // runs.
        val request = Request.Builder().url(url(path, query)).get().build()
        // The body is read in full before the status check, so the error text is available to
        // ApiError.from, and use then closes the response.
        execute(client, request).use { response ->
            val data = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiError.from(response.code, data, response.header("Retry-After"))
            }
            data
        }
    }

    /**
     * Decodes the raw text as the reified type; a body that doesn't match T throws a serialization
     * exception, not an ApiError.
     */
    private suspend inline fun <reified T> getJson(
        path: String,
        query: Map<String, String> = emptyMap(),
        client: OkHttpClient = http.api,
    ): T = json.decodeFromString(getRaw(path, query, client))

    /**
     * Always uses the default api client and sends no query.
     */
    private suspend inline fun <reified T> getJsonOrNull(path: String): T? {
        val data = getRaw(path)
        // For a body of " null\n", trim gives null, so the method returns null; an empty or
        // whitespace-only body also returns null.
        if (data.isBlank() || data.trim() == "null") return null
        return json.decodeFromString<T>(data)
    }

    private suspend inline fun <reified B, reified T> postJson(path: String, body: B): T {
        // encodeToString with the reified B picks B's serializer, so the static type of body, not
        // its runtime class, decides the encoding.
        val payload = json.encodeToString<B>(body)
        return json.decodeFromString(post(path, payload))
    }

    private suspend inline fun <reified T> postJsonNoBody(path: String): T =
        json.decodeFromString(post(path, null))

    private suspend fun postNoContent(path: String, body: String? = null) {
        // The returned text is discarded, and only the status check in postBody decides success.
        post(path, body)
    }

    /**
     * Switches to the IO dispatcher and then delegates to postBody.
     */
    private suspend fun post(path: String, body: String?): String = withContext(Dispatchers.IO) {
        postBody(body, path)
    }

    private suspend fun put(path: String, body: String): String = withContext(Dispatchers.IO) {
        // Every PUT uses the api client and the JSON media type, and unlike post the body is
        // required.
        val request = Request.Builder().url(url(path)).put(body.toRequestBody(JSON)).build()
        execute(http.api, request).use { response ->
            val data = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiError.from(response.code, data, response.header("Retry-After"))
            }
            data
        }
    }

    private suspend fun putNoContent(path: String, body: String) {
        put(path, body)
    }

    @Suppress("unused")
    private suspend inline fun <reified B, reified T> putJson(path: String, body: B): T {
        val payload = json.encodeToString<B>(body)
        // Works like postJson, but sends the payload with PUT.
        return json.decodeFromString(put(path, payload))
    }

    private suspend fun deleteNoContent(path: String) =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url(path)).delete().build()
            // Unlike getRaw, this reads the body only on failure; a successful DELETE's body is
            // closed unread by use.
            execute(http.api, request).use { response ->
                if (!response.isSuccessful) {
                    val data = response.body?.string().orEmpty()
                    throw ApiError.from(response.code, data, response.header("Retry-After"))
                }
            }
        }

    /** Reads a string field out of a raw JSON object, `null` when absent or not a primitive. */
    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.contentOrNull

    internal companion object {
        /**
         * The media type shared by every POST and PUT body built here, including the turn request.
         */
        val JSON = "application/json".toMediaType()
    }
}
