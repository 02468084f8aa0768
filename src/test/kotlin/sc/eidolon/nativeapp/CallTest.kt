/*
 * Places a voice call from a character's chat and checks what the stub server records: the call
 * linked to her conversation, its length after hang-up, the hung_up message, an outfit choice that
 * lasts into the next call, and a retry after a refused offer. call() signs in, opens the chat and
 * taps the call button until the hang-up button appears, because a tap made while the screen is
 * still moving can be lost. The microphone permission is granted before each test.
 */
package sc.eidolon.nativeapp

import android.Manifest
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A voice call from her chat, through the call client's stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CallTest : AppTest() {
    /**
     * This is a getter, so each read looks up the account on this test's server after signIn has
     * created it.
     */
    private val account get() = server.account("制作人")

    @Before fun allowTheMicrophone() {
        shadowOf(ApplicationProvider.getApplicationContext<EidolonApplication>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun call() {
        signIn(server)
        launch()
        compose.waitForText("青井 葵")
        click("青井 葵")
        compose.settle { compose.describes("通话") }
        pause()
        retry({ compose.onNodeWithContentDescription("通话").performClick() }) { compose.describes("挂断") }
    }

    /**
     * The test treats a text that contains 0:0, such as 0:07, as the sign that the call has
     * connected.
     */
    private fun connected() = compose.waitForText("0:0", substring = true)

    @Test fun aCallConnectsShowsHerSubtitlesAndHangsUpBackToTheChat() {
        call()
        connected()
        compose.waitForText("/ 10:00", substring = true)
        compose.waitForText("葵です。お電話ありがとう。")
        compose.waitForText("我是葵。谢谢你打来。")
        // The offer reached the server with her conversation and the session cookie.
        val conversation = account.conversations.single()
        // Exactly one conversation and exactly one call must exist, and the call must carry that
        // conversation's id.
        assertEquals(conversation.id, account.calls.single().conversationId)
        compose.onNodeWithContentDescription("挂断").performClick()
        compose.settle { compose.describes("发送") }
        // The call's seconds reach the server only after hang-up, so the test waits for them
        // instead of asserting at once.
        compose.settle { account.calls.single().seconds > 0 }
        assertTrue(conversation.messages.any { it["kind"] == "hung_up" })
    }

    @Test fun theChosenOutfitIsKeptForTheNextCall() {
        call()
        connected()
        compose.onNodeWithContentDescription("更换衣装").performClick()
        compose.settle { compose.describes("stage-stage") }
        compose.onNodeWithContentDescription("stage-stage").performClick()
        // A selected outfit is detected through the isSelected semantics of the node with that
        // description, not through its text.
        compose.settle { stageChosen() }
        compose.onNodeWithContentDescription("Close sheet").performClick()
        compose.settle { !compose.describes("stage-stage") }
        compose.onNodeWithContentDescription("挂断").performClick()
        compose.settle { compose.describes("发送") }
        pause()
        // The second call uses the same retry as call(), because the chat screen is still settling
        // after the hang-up.
        retry({ compose.onNodeWithContentDescription("通话").performClick() }) { compose.describes("挂断") }
        connected()
        compose.onNodeWithContentDescription("更换衣装").performClick()
        // When the sheet is opened in the new call, stage-stage is already selected, which shows
        // the choice was kept.
        compose.settle { stageChosen() }
    }

    private fun stageChosen() = compose.onAllNodes(hasContentDescription("stage-stage") and isSelected()).fetchSemanticsNodes().isNotEmpty()

    @Test fun aRefusedOfferShowsTheErrorAndRetryStartsANewCall() {
        // A failure count of 1 on the offer endpoint makes the first call fail with nothing
        // recorded. The retry's offer then succeeds, so exactly one call is stored.
        server.down["/api/offer"] = 1
        call()
        compose.waitForText("没能接通")
        compose.waitForText("服务暂时不可用")
        assertTrue(account.calls.isEmpty())
        click("重试")
        connected()
        compose.waitForText("葵です。お電話ありがとう。")
        assertEquals(1, account.calls.size)
    }
}
