/*
 * Stateless helpers that compute header values for API calls from the configured base URL, the
 * device timezone and stored credentials. The two credential helpers share one host check, so each
 * returns null rather than a value when the request is not going to the configured HTTPS host and
 * port.
 */
package sc.eidolon.nativeapp.data.api

import java.net.URI
import java.time.ZoneId

import kotlin.text.Charsets

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import sc.eidolon.nativeapp.data.local.AccessCredentials
import sc.eidolon.nativeapp.data.local.BasicAuthCredentials

object RequestHeaders {

    fun originFor(baseUrl: String): String {
        // An unparsable URL, or one with no authority, falls back to the fixed local origin.
        val uri = runCatching { URI(baseUrl.trim()) }.getOrNull() ?: return "http://localhost:3000"
        val scheme = uri.scheme
        if (!scheme.equals("http", ignoreCase = true)) {
            val authority = uri.rawAuthority ?: uri.host ?: return "http://localhost:3000"
            return "$scheme://$authority"
        }
        return "http://localhost:3000"
    }

    fun timezone(zoneId: String = ZoneId.systemDefault().id): String {
        val trimmed = zoneId.trim()
        // Blank ids and offset-style ids are swapped for a fixed region id; named zones such as
        // Europe/Paris, and plain UTC, pass through trimmed.
        if (trimmed.isEmpty() || trimmed.startsWith("GMT") || trimmed.startsWith("UTC+") || trimmed.startsWith("UTC-")) {
            return "Asia/Shanghai"
        }
        return trimmed
    }

    fun isMutating(method: String): Boolean {
        // Case-insensitive, and any method outside the three safe ones counts as mutating, unknown
        // ones included.
        return method.uppercase() !in setOf("GET", "HEAD", "OPTIONS")
    }

    fun accessHeaders(baseUrl: String?, requestUrl: HttpUrl, credentials: AccessCredentials?): Pair<String, String>? {
        if (credentials == null) return null
        if (!canSendAuth(baseUrl, requestUrl)) return null
        // The pair is client id first, then secret.
        return credentials.clientId to credentials.clientSecret
    }

    fun basicAuthHeader(baseUrl: String?, requestUrl: HttpUrl, credentials: BasicAuthCredentials?): String? {
        if (credentials == null) return null
        if (!canSendAuth(baseUrl, requestUrl)) return null
        return Credentials.basic(credentials.username, credentials.password, Charsets.UTF_8)
    }

    // Credentials are only sent over HTTPS to the same host and port as the configured base URL.
    private fun canSendAuth(baseUrl: String?, requestUrl: HttpUrl): Boolean {
        // A null or unparsable base denies sending; HttpUrl reports default ports, so an explicit
        // :443 matches an implicit one.
        val base = baseUrl?.toHttpUrlOrNull() ?: return false
        return base.isHttps && requestUrl.isHttps && requestUrl.host == base.host && requestUrl.port == base.port
    }
}
