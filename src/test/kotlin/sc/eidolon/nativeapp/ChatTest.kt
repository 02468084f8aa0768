/*
 * Opens a character's chat from the list and checks messaging against the stub server: affinity
 * loading, a streamed reply followed by the stored one, a refused send, new and past
 * conversations, the contrast of a mark in the dark theme, and the gift, achievement and call
 * buttons. openChat waits until the send button is shown and the list's search field has gone, and
 * then pause lets the transition finish. menu keeps tapping the overflow button until the wanted
 * item shows and then clicks that item. The conversations getter reads what the server stored, so
 * the app's effects can be checked there.
 */
package sc.eidolon.nativeapp

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sc.eidolon.nativeapp.core.ColorMath

/** A character's chat, through the conversation list, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    private fun openChat(name: String = "青井 葵") {
        signIn(server)
        launch()
        compose.waitForText(name)
        click(name)
        // The test waits for both conditions. Seeing send alone is not enough while the list's
        // search field is still shown.
        compose.settle { compose.describes("发送") && !compose.shows("搜索") }
        pause()
    }

    private fun say(text: String) {
        // type replaces the contents of the only text field and waits until the field shows them,
        // so send posts the whole draft.
        type(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private fun menu(item: String) {
        retry({ compose.onNodeWithContentDescription("更多").performClick() }) { compose.shows(item) }
        click(item)
    }

    private val conversations get() = server.account("制作人").conversations

    @Test fun openingHerChatMakesAConversationAndLoadsHerAffinity() {
        openChat()
        assertEquals(listOf("aoi"), conversations.map { it.characterId })
        compose.waitForText("疏远")
        compose.settle { compose.describes("礼物") }
    }

    @Test fun aMessageGetsHerStreamedReplyThenTheStoredOne() {
        openChat()
        say("今天去看花了")
        compose.waitForText("「今天去看花了」啊。青井 葵也这么觉得。", substring = true)
        compose.waitForText("「今天去看花了」ですね。", substring = true)
        val stored = conversations.single().messages
        // The server holds just two messages, the user's and the assistant's, so the streamed
        // reply was not stored as a third message.
        assertEquals(listOf("user", "assistant"), stored.map { it["role"] })
    }

    @Test fun aRefusedSendShowsTheFailureAndKeepsTheDraft() {
        openChat()
        // A turn limit of 0 makes the server refuse the next turn. The test then checks that the
        // draft is still on screen.
        server.turnLimit = 0
        say("还在吗")
        compose.waitForText("今天的对话次数用完了", substring = true)
        assertTrue(compose.shows("还在吗"))
    }

    @Test fun newConversationHistoryPastViewAndDelete() {
        openChat()
        say("第一段")
        compose.waitForText("「第一段」啊。", substring = true)
        // The new conversation is confirmed on the server as a second conversation. The test
        // retries because a menu tap can be lost.
        retry({ menu("新对话") }) { conversations.size == 2 }
        compose.settle { !compose.shows("「第一段」啊。", substring = true) }
        retry({ menu("历史对话") }) { compose.shows("第一段") }
        click("第一段")
        compose.waitForText("正在查看历史对话")
        compose.waitForText("「第一段」啊。", substring = true)
        // Back leaves the read-only view for the current conversation, not the chat.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.settle { !compose.shows("正在查看历史对话") && compose.describes("发送") }
        retry({ menu("历史对话") }) { compose.describes("删除这段对话") }
        compose.onNodeWithContentDescription("删除这段对话").performClick()
        compose.waitForText("删除这段对话？")
        click("删除")
        // Deleting the past conversation leaves only the current one.
        compose.settle { conversations.size == 1 }
    }

    /** Her mark stays readable on the dark theme's grey: hana's red fails 3:1 there as it is. */
    @Test @Config(qualifiers = "w400dp-h3000dp-night") fun herCueInTheDarkThemeKeepsHerMarkReadable() {
        signIn(server)
        runBlocking {
            // Five turns are run straight through the repository before the UI opens, so the chat
            // opens with a relationship-change notice already in its history. Calling collect
            // drains each turn's stream to its end.
            val c = container.conversations.create("hana")
            repeat(5) { container.conversations.turn(c.id, "第${it}句", null).collect() }
        }
        openChat("白石 花")
        compose.waitForText("白石 花 和你的关系变成了", substring = true)
        val layout = mutableListOf<TextLayoutResult>()
        compose.onNode(hasText("白石 花 和你的关系变成了", substring = true))
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        val mark = layout.single().layoutInput.style.color.toArgb()
        // The mark must reach a contrast ratio of at least 3.0 against the dark grey that the KDoc
        // names.
        assertTrue(ColorMath.contrastRatio(mark, 0xFF262626.toInt()) >= 3.0)
    }

    @Test fun herAchievementsSheetAndTheCallAndGiftButtons() {
        openChat()
        compose.onNodeWithContentDescription("礼物").performClick()
        compose.waitForText("抽一次")
        // Back closes the gift sheet before the overflow menu is used.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.settle { compose.describes("更多") }
        pause()
        menu("她的成就")
        compose.waitForText("青井 葵的成就")
        compose.waitForText("关系档位")
        compose.onNodeWithContentDescription("Close sheet").performClick()
        compose.settle { !compose.shows("关系档位") }
        pause()
        compose.onNodeWithContentDescription("通话").performClick()
        // A tap on the call button must lead to the dialling state.
        compose.waitForText("拨号中…")
    }
}
