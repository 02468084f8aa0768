/*
 * Builds the app's OkHttp clients, which differ mainly in timeouts and share three interceptors.
 * For every client except image, each request runs through auth, header and error interceptors in
 * the order they are added. Auth and header fill in credentials and default headers, and error
 * reports non-2xx responses to the error bus. Base URL and credentials are lambdas read on each
 * request, so new values apply without rebuilding any client. Image uses only the auth interceptor
 * plus a disk cache and has no cookie jar.
 */
package sc.eidolon.nativeapp.data.api

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import sc.eidolon.nativeapp.data.local.AccessCredentials
import sc.eidolon.nativeapp.data.local.BasicAuthCredentials

/**
 * Bouwt de OkHttp-clients van de app; elke client heeft eigen timeouts en deelt de interceptors.
 */
class HttpFactory(
    context: Context,
    private val baseUrl: () -> String?,
    private val cookieJar: CookieJar,
    errorBus: ApiErrorBus,
    private val accessCredentials: () -> AccessCredentials? = { null },
    private val basicAuthCredentials: () -> BasicAuthCredentials? = { null },
) {
    /** Voeg Access-headers en Basic Auth toe waar [RequestHeaders] ze voor de aanvraag teruggeeft. */
    private val authInterceptor =
        Interceptor { chain ->
            val request = chain.request()
            val builder = request.newBuilder()
            // Tracks whether any header was set, so an unchanged request is passed on as is rather
            // than rebuilt.
            var changed = false

            RequestHeaders.accessHeaders(baseUrl(), request.url, accessCredentials())?.let { access ->
                builder.header("CF-Access-Client-Id", access.first)
                // header() replaces any value already present under that name, so these
                // credentials override caller-set ones.
                builder.header("CF-Access-Client-Secret", access.second)
                changed = true
            }
            RequestHeaders.basicAuthHeader(baseUrl(), request.url, basicAuthCredentials())?.let { authorization ->
                builder.header("Authorization", authorization)
                changed = true
            }

            // Access headers and Basic Auth are checked independently, so one request can carry
            // both, either or neither.
            chain.proceed(if (changed) builder.build() else request)
        }

    /** Voeg app-headers toe: timezone, Origin bij muterende aanvragen, JSON accept. */
    private val headerInterceptor =
        Interceptor { chain ->
            val req = chain.request()
            val builder = req.newBuilder()
            // Each default is added only when the caller has not set that header, so explicit
            // values always win.
            if (req.header("X-Timezone") == null) {
                builder.header("X-Timezone", RequestHeaders.timezone())
            }
            if (RequestHeaders.isMutating(req.method)) {
                val base = baseUrl()
                // Origin needs a known base URL; when baseUrl() returns null, mutating requests go
                // out without it.
                if (base != null && req.header("Origin") == null) {
                    builder.header("Origin", RequestHeaders.originFor(base))
                }
            }
            if (req.header("Accept") == null) {
                builder.header("Accept", "application/json")
            }
            // Always builds a new request, even when every header was already present.
            chain.proceed(builder.build())
        }

    /** Zet elke niet-2xx-reactie op de [ApiErrorBus] en log hem. */
    private val errorInterceptor =
        Interceptor { chain ->
            val req = chain.request()
            // Added after auth and header, so the request logged and reported here already carries
            // their headers.
            val resp = chain.proceed(req)
            if (!resp.isSuccessful) {
                Log.w("EidolonNative", "${resp.code} ${req.method} ${req.url.encodedPath}")
                // peekBody copies at most 65536 bytes without consuming the body, so the caller
                // can still read the full response. A failed read reports an empty body.
                val body = runCatching { resp.peekBody(64 * 1024).string() }.getOrDefault("")
                errorBus.report(
                    ApiError.from(resp.code, body, resp.header("Retry-After"))
                )
            }
            // The response is returned whether it succeeded or not, so callers still handle error
            // codes themselves.
            resp
        }

    /** Client voor gewone API-aanroepen. */
    val api: OkHttpClient = client(readTimeout = 30L, callTimeout = 45L)

    /** Client voor korte probes met krappe timeouts. */
    val probe: OkHttpClient =
        OkHttpClient
            .Builder()
            .cookieJar(cookieJar)
            .addInterceptor(authInterceptor)
            .addInterceptor(headerInterceptor)
            .addInterceptor(errorInterceptor)
            .followRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()

    /** Client voor trage checks: ruime leestimeout, maar nog steeds een vaste oproeptimeout. */
    val check: OkHttpClient = client(readTimeout = 120L, callTimeout = 180L)

    /** Lange streams: geen lees- of oproeptimeout. */
    val sse: OkHttpClient = client(readTimeout = 0L, callTimeout = 0L)

    /** Push-aanvragen: leestimeout van 110s, geen oproeptimeout. */
    val push: OkHttpClient = client(readTimeout = 110L, callTimeout = 0L)

    /**
     * Bestandsuploads/downloads: wel een connect-timeout, maar geen schrijf-, lees- of oproeptimeout.
     */
    val transfer: OkHttpClient =
        OkHttpClient
            .Builder()
            .cookieJar(cookieJar)
            .addInterceptor(authInterceptor)
            .addInterceptor(headerInterceptor)
            .addInterceptor(errorInterceptor)
            .followRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()

    /**
     * Afbeeldingen: alleen de auth-interceptor, geen cookie-jar, met een eigen schijfcache van 50 MB.
     */
    val image: OkHttpClient =
        OkHttpClient
            .Builder()
            .addInterceptor(authInterceptor)
            .cache(Cache(File(context.cacheDir, "http-images"), 50L * 1024L * 1024L))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    // Only callable once the interceptors exist; properties initialise in declaration order, so
    // those vals must stay above the clients that call this. Connect (10 s) and write (30 s)
    // timeouts are fixed. Zero turns a timeout off, so api ends a call at 45 s while sse never
    // does.
    private fun client(
        readTimeout: Long,
        callTimeout: Long,
    ): OkHttpClient =
        OkHttpClient
            .Builder()
            .cookieJar(cookieJar)
            .addInterceptor(authInterceptor)
            .addInterceptor(headerInterceptor)
            .addInterceptor(errorInterceptor)
            .followRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .callTimeout(callTimeout, TimeUnit.SECONDS)
            .build()
}
