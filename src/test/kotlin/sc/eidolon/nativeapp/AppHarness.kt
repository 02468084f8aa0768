package sc.eidolon.nativeapp

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sc.eidolon.nativeapp.session.SessionState
import sc.eidolon.stub.StubServer

/** The app as it runs, against a fresh stand-in server. */
val container: AppContainer get() = ApplicationProvider.getApplicationContext<EidolonApplication>().container

fun startServer(): StubServer = StubServer().start()

/** Waits for the restore that the app starts on launch, so it can't overwrite what a test does. */
suspend fun ready() = container.session.state.first { it !is SessionState.Loading }

/** Points the app at the stand-in through its own server setup, signs in by dev login and consents. */
fun signIn(server: StubServer, name: String = "制作人") = runBlocking {
    ready()
    container.session.useServer(server.url).getOrThrow()
    container.session.signInDev(name).getOrThrow()
    container.session.consent().getOrThrow()
}

/** Lets the main looper, the network threads and Compose run until [done] holds. */
fun AndroidComposeTestRule<*, *>.settle(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = settle { shows(text, substring) }
