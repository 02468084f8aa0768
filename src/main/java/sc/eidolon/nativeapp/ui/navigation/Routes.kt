package sc.eidolon.nativeapp.ui.navigation

import android.net.Uri

object Routes {
    const val Conversations = "conversations"
    const val Chat = "chat/{characterId}"
    const val Call = "call/{characterId}/{conversationId}"
    const val Settings = "settings"
    const val Profile = "settings/profile"
    const val OwnKeys = "settings/own-keys"
    const val Memories = "settings/memories"
    const val Stats = "settings/stats"
    const val DataPackage = "settings/data-package"
    const val Gifts = "gifts"
    /** 'to' is an optional characterId passed as a query argument. */
    const val GiftsPattern = "gifts?to={to}"

    /**
     * Encoded so that an id containing '/', '?' or '&' stays one path segment instead of splitting
     * the route.
     */
    fun chat(characterId: String) = "chat/${Uri.encode(characterId)}"
    fun call(characterId: String, conversationId: String): String =
        "call/${Uri.encode(characterId)}/${Uri.encode(conversationId)}"
    /** Route arguments are URI-encoded so ids survive the navigation
     *  route parser. */
    fun gifts(characterId: String? = null): String =
        characterId?.let { "gifts?to=${Uri.encode(it)}" } ?: Gifts

    /** Strip the query part of a route to get its static base.
     *  Routes without one are returned unchanged. */
    fun baseRoute(route: String?): String? {
        if (route == null) return null
        // "gifts?to=abc" and the pattern "gifts?to={to}" both yield "gifts".
        val qIdx = route.indexOf('?')
        return if (qIdx >= 0) route.substring(0, qIdx) else route
    }
}
