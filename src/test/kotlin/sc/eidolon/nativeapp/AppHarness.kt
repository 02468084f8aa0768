package sc.eidolon.nativeapp

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import sc.eidolon.nativeapp.data.local.eidolonDataStore
import sc.eidolon.nativeapp.session.SessionState
import sc.eidolon.stub.StubServer

/**
 * A test of the app as a user meets it: MainActivity (started by [launch]) against a fresh
 * stand-in server. The activity is driven by Robolectric's controller and destroyed after the test.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val server = startServer()
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()

    @Before fun freshApp() {
        forgetEarlierTests()
        // Time moves only in settle(): spinners and clock loops never let Compose idle otherwise.
        compose.mainClock.autoAdvance = false
    }

    fun launch(intent: Intent? = null) {
        app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The browser hands a redirect to the running activity (singleTask): its onNewIntent. */
    fun deliver(uri: String) {
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    /** Types [text] into the field that shows [label] (or the only field), and lets the screen follow. */
    fun type(text: String, label: String? = null) {
        (if (label == null) compose.onNode(hasSetTextAction()) else compose.onNode(hasSetTextAction() and hasText(label)))
            .performTextReplacement(text)
        compose.settle { compose.onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Does [action] until [done] holds: a tap that lands while the screen still moves is lost. */
    fun retry(action: () -> Unit, done: () -> Boolean) {
        repeat(3) {
            action()
            if (runCatching { compose.settle(3_000, done) }.isSuccess) return
        }
        compose.settle(done = done)
    }

    /** Lets a screen change (its transitions) finish. */
    fun pause() = repeat(10) { compose.settle { true } }

    /** Clicks the first clickable node that shows [text]. */
    fun click(text: String) {
        repeat(3) { compose.settle { true } }
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    @After fun finish() {
        if (::app.isInitialized) app.pause().stop().destroy()
        server.stop()
    }
}

/** The app as it runs, against a fresh stand-in server. */
val container: AppContainer get() = ApplicationProvider.getApplicationContext<EidolonApplication>().container

fun startServer(): StubServer = StubServer().start()

/**
 * The settings DataStore is one per process, so what an earlier test stored is still there:
 * it is emptied, and the session restored from nothing.
 */
fun forgetEarlierTests() = runBlocking {
    ready()
    ApplicationProvider.getApplicationContext<EidolonApplication>().eidolonDataStore.edit { it.clear() }
    container.session.bootstrap()
}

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
fun ComposeTestRule.settle(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Compose's global snapshot observer is started once per process, by the first test's
        // app: later tests' state writes outside composition are announced here.
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting; the screen shows:\n" + screenText() }
        Thread.sleep(20)
    }
}

fun SemanticsNodeInteractionsProvider.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

/** Every text and description on the screen, for a failure's message. */
fun SemanticsNodeInteractionsProvider.screenText(): String =
    onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .mapNotNull { node ->
                (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" })
                    .takeIf { it.isNotEmpty() }?.joinToString(" ")
            }
    }.joinToString("\n")

fun SemanticsNodeInteractionsProvider.describes(description: String) =
    onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = settle { shows(text, substring) }
