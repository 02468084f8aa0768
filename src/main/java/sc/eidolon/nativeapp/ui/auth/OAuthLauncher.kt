package sc.eidolon.nativeapp.ui.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Open the server's OAuth flow in the browser. `mobile=1` marks the request as coming from the app. */
fun openOAuth(context: Context, serverUrl: String, provider: String) {
    // Trailing slashes are trimmed so a server URL ending in "/" still gives a single slash before
    // "api".
    val url = serverUrl.trimEnd('/') + "/api/auth/$provider/start?mobile=1"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        )
    }
    // A failed launch, such as no app to open the URL, is dropped without notice.
    runCatching { context.startActivity(intent) }
}
