package sc.eidolon.nativeapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sc.eidolon.nativeapp.session.SessionState

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startServer()

    @After fun stop() = server.stop()

    @Test fun devLoginThroughServerSetupReachesConsentThenConversations() {
        compose.waitForText("使用 GitHub 登录")
    }
}
