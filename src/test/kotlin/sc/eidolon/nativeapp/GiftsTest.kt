/*
 * Exercises the gifts tab against the stub server: drawing, giving, a reset card, a catalog that
 * fails to load, and the category filter. openGifts signs in, creates a conversation with aoi,
 * puts the given items into the server's backpack before launch, and then opens the tab and waits
 * for it. Each test compares what the screen shows with counters on the server account.
 */
package sc.eidolon.nativeapp

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The gifts tab against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GiftsTest : AppTest() {
    private val account get() = server.account("制作人")

    /** Signed in, having met her, with [backpack] in hand; then the gifts tab. */
    private fun openGifts(vararg backpack: Pair<String, Int>) {
        signIn(server)
        // The conversation has to exist before launch, so that the first load sees her as met.
        runBlocking { container.conversations.create("aoi") }
        account.backpack.putAll(backpack)
        launch()
        compose.waitForText("设置")
        click("礼物")
        compose.waitForText("抽一次")
        pause()
    }

    @Test fun drawOnceThenAllCountsDownAndFillsTheBackpack() {
        openGifts()
        compose.waitForText("抽奖 3 / 5")
        click("抽一次")
        compose.waitForText("抽到了")
        click("好")
        // The first draw unlocks the draws achievement's first stage, which gives one back.
        compose.waitForText("抽奖 +1 · 成就解锁 1 个阶段")
        assertEquals(1, account.drawsDone)
        compose.waitForText("抽奖 3 / 5")
        click("全部抽")
        compose.waitForText("抽到了")
        click("好")
        compose.waitForText("抽奖 0 / 5")
        // Worked through: one single draw, then 全部抽 spends the remaining 3 draws, so 4 items come
        // out. They land either in the backpack or as reset cards, which is why the sum is 4.
        assertEquals(4, account.backpack.values.sum() + account.resetCards)
    }

    @Test fun givingMovesHerAffinityAndARefusedGiveShowsWhy() {
        openGifts("daisy" to 1, "tea" to 1)
        click("青井 葵")
        compose.waitForText("送给 青井 葵：从背包里挑一件")
        click("雏菊")
        compose.waitForText("送给 青井 葵")
        click("送给 青井 葵")
        compose.waitForText("已经送给青井 葵")
        // Giving the daisy raises her tier to trust and uses up the only daisy.
        assertEquals("trust", account.affinity.getValue("aoi").tier)
        assertEquals(0, account.backpack["daisy"])
        pause()
        // The app still holds the tea the server no longer has.
        account.backpack["tea"] = 0
        click("红茶")
        compose.waitForText("送给 青井 葵")
        click("送给 青井 葵")
        compose.waitForText("背包里没有这件礼物")
    }

    @Test fun aResetCardBringsHerBackAndOpensHerChat() {
        signIn(server)
        runBlocking { container.conversations.create("aoi") }
        account.resetCards = 1
        // A cooldown one hour ahead makes her appear as someone a reset card can bring back.
        account.affinity.getValue("aoi").cooldownUntil = Instant.now().plusSeconds(3_600)
        launch()
        compose.waitForText("设置")
        click("礼物")
        compose.waitForText("可以挽回：青井 葵")
        pause()
        click("使用")
        compose.waitForText("使用一张重置卡？")
        // The confirmation dialog also shows 使用. Matching only the clickable node inside a dialog
        // keeps the test from tapping the row's button a second time.
        compose.onNode(androidx.compose.ui.test.hasText("使用") and androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog())).performClick()
        compose.settle { compose.describes("发送") }
        // Using the card clears her cooldown and spends the single card.
        assertNull(account.affinity.getValue("aoi").cooldownUntil)
        assertEquals(0, account.resetCards)
    }

    @Test fun aCatalogThatFailsToLoadShowsTheErrorWithoutACrash() {
        val uncaught = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // A crash on another thread would not fail the test by itself. This handler collects such
        // errors so the test can assert there were none, and finally puts the old handler back for
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // The count of 100 failures is meant to be larger than every catalog load this test
            // makes.
            server.down["/api/gifts/catalog"] = 100
            signIn(server)
            launch()
            compose.waitForText("设置")
            click("礼物")
            compose.waitForText("礼物没能读取")
            compose.waitForText("服务暂时不可用")
            pause()
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test fun theCategoryFilterKeepsOnlyItsGifts() {
        openGifts("daisy" to 1, "tea" to 2)
        compose.waitForText("红茶")
        click("花草")
        // Choosing the category hides the tea, and the daisy stays.
        compose.settle { !compose.shows("红茶") }
        compose.waitForText("雏菊")
    }
}
