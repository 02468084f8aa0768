/*
 * Acts as the OkHttp cookie jar for one named cookie, holding it in memory and saving it to
 * preferences as JSON encrypted by SecureStore. A matching response cookie replaces the stored
 * one. Requests get it back only when host, expiry and scheme match. The constructor reads the
 * saved cookie, so the session survives a restart.
 */
package sc.eidolon.nativeapp.data.local

import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import sc.eidolon.nativeapp.core.eidolonJson

/**
 * Keeps only the session cookie, persisted encrypted through [SecureStore].
 */
class CookieStore(
    private val prefs: SharedPreferences,
    private val secure: SecureStore,
) : CookieJar {

    /**
     * Read once at construction; load gives null for missing, undecryptable or malformed data.
     */
    private var cookie: StoredCookie? = load()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Only the first cookie with the session name is kept, and its host comes from the request
        // URL.
        val incoming = cookies.firstOrNull { it.name == COOKIE_NAME } ?: return
        val stored = StoredCookie(
            name = incoming.name,
            value = incoming.value,
            host = url.host,
            path = incoming.path,
            expiresAt = incoming.expiresAt,
            secure = incoming.secure,
            httpOnly = incoming.httpOnly,
        )
        cookie = stored
        persist(stored)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val stored = cookie ?: return emptyList()
        if (stored.host != url.host) return emptyList()
        // An expired cookie is dropped from memory and storage before nothing is returned.
        if (stored.expiresAt <= System.currentTimeMillis()) {
            clear(); return emptyList()
        }
        if (stored.secure && url.scheme != "https") return emptyList()
        val builder = Cookie.Builder()
            .name(stored.name)
            .value(stored.value)
            .hostOnlyDomain(stored.host)
            .path(stored.path)
        if (stored.expiresAt != Long.MAX_VALUE) builder.expiresAt(stored.expiresAt)
        if (stored.secure) builder.secure()
        if (stored.httpOnly) builder.httpOnly()
        return listOf(builder.build())
    }

    fun clear() {
        cookie = null
        prefs.edit().remove(KEY).apply()
    }

    private fun load(): StoredCookie? {
        val cipher = prefs.getString(KEY, null) ?: return null
        val plain = secure.decrypt(cipher) ?: return null
        return runCatching {
            eidolonJson.decodeFromString(StoredCookie.serializer(), plain)
        }.getOrNull()
    }

    private fun persist(stored: StoredCookie) {
        val plain = eidolonJson.encodeToString(StoredCookie.serializer(), stored)
        // If encryption yields null, nothing is written and the cookie lives only in memory.
        val cipher = secure.encrypt(plain) ?: return
        prefs.edit().putString(KEY, cipher).apply()
    }

    private companion object {
        const val KEY = "eidolon_session"
        const val COOKIE_NAME = "eidolon_session"
    }
}
