package sc.eidolon.nativeapp.data.local

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerUrl {
    /**
     * The typed address as the app stores it: an http or https URL without query, fragment or
     * trailing slash; null when it is neither.
     */
    fun normalize(input: String): String? {
        val trimmed = input.trim()
        if (!trimmed.startsWith("http://", ignoreCase = true) &&
            !trimmed.startsWith("https://", ignoreCase = true)
        ) return null
        val url = trimmed.toHttpUrlOrNull() ?: return null
        val base = url.newBuilder().query(null).fragment(null).build().toString()
        return base.trimEnd('/')
    }
}
