package sc.eidolon.nativeapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import sc.eidolon.nativeapp.ui.EidolonApp
import sc.eidolon.nativeapp.ui.auth.oauthErrorMessage
import sc.eidolon.nativeapp.ui.theme.EidolonTheme

class MainActivity : ComponentActivity() {
    /**
     * Recomputed on each access and always points at the process-wide Application.
     */
    private val app get() = application as EidolonApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()   // render behind the system bars
        val container = app.container
        // Runs before setContent so a launch deep link or character extra is in the flows before
        // the first composition.
        handleIntent(intent)
        setContent {
            EidolonTheme {
                EidolonApp(container)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of getIntent() see this one, not the launch
        // intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        handleOAuth(intent)
        // A null intent or a missing extra leaves any earlier pending chat unchanged. The consumed
        // extra is cleared so a config change (rotation) doesn't open the chat again.
        intent?.getStringExtra(EXTRA_CHARACTER_ID)?.let { characterId ->
            app.container.pendingChat.value = characterId
            intent.removeExtra(EXTRA_CHARACTER_ID)
        }
    }

    /**
     * Handles the `eidolon://auth` deep link: hands its one-shot code to the sign-in screen, or
     * the error message when the sign-in came back with an error.
     */
    private fun handleOAuth(intent: Intent?) {
        val data = intent?.data ?: return
        // Other URIs are skipped and keep their data, since only this redirect is cleared below.
        if (data.scheme != "eidolon" || data.host != "auth") return
        val container = app.container
        val code = data.getQueryParameter("code")
        val error = data.getQueryParameter("error")
        when {
            // A non-blank code takes precedence over an error if both are present; a redirect with
            // neither changes no state.
            !code.isNullOrBlank() -> {
                // Clears an error from an earlier attempt so it isn't shown next to the new
                // sign-in.
                container.authError.value = null
                container.pendingAuthCode.value = code
            }
            error != null -> {
                container.pendingAuthCode.value = null      // a stale code must not exchange later
                container.authError.value = oauthErrorMessage(error)
            }
        }
        // Clear the consumed redirect so a config change (rotation) doesn't replay it and forward
        // a stale one-shot code to the server again.
        intent.data = null
    }

    companion object {
        const val EXTRA_CHARACTER_ID = "sc.eidolon.nativeapp.character_id"
        const val EXTRA_CONVERSATION_ID = "sc.eidolon.nativeapp.conversation_id"
    }
}
