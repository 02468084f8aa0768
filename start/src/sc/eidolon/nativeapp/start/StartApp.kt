/*
 * The start command (README): runs the stand-in server from stubs/, starts EidolonApplication and
 * MainActivity under Robolectric (this project's host for the app), lets the app settle, and writes
 * what the screen shows to target/start/: screen.txt (its text) and screen.png.
 * -Dstart.server=1 points the app at the stand-in through its own server setup;
 * -Dstart.signIn=NAME also signs in by dev login (and consents), so the conversation list shows.
 */
package sc.eidolon.nativeapp.start

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sc.eidolon.nativeapp.EidolonApplication
import sc.eidolon.nativeapp.MainActivity
import sc.eidolon.stub.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Views with render nodes are drawn through the hardware renderer when the screen is copied.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // Graphics' native runtime loads here, on the main thread, before any image work elsewhere.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val server = StubServer().start()
        val session = ApplicationProvider.getApplicationContext<EidolonApplication>().container.session
        val name = System.getProperty("start.signIn").orEmpty()
        if (System.getProperty("start.server") != null || name.isNotEmpty()) runBlocking {
            session.useServer(server.url).getOrThrow()
            if (name.isNotEmpty()) {
                session.signInDev(name).getOrThrow()
                session.consent().getOrThrow()
            }
        }
        // Lets the app settle: the main looper, the network threads and Compose.
        repeat(40) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
        }
        val out = File("target/start").apply { mkdirs() }
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        File(out, "screen.txt").writeText(texts.joinToString("\n") + "\n")
        lateinit var window: android.view.Window
        scenario.onActivity { window = it.window }
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("stand-in server at ${server.url}\n--- screen ---\n" + texts.joinToString("\n"))
        server.stop()
    }
}
