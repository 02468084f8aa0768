package sc.eidolon.nativeapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sc.eidolon.stub.CallRecord
import sc.eidolon.stub.GiftRecord

/** The stats pane, reached from settings, against what was done on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class StatsTest : AppTest() {
    private val account get() = server.account("制作人")

    /** Turns, calls and gifts with her and with Rin: now, 40 days ago and 400 days ago. */
    private fun somethingWasDone() {
        // The conversations are created through the app so that they exist on the server with real
        // ids.
        val aoi = runBlocking { container.conversations.create("aoi") }.id
        val rin = runBlocking { container.conversations.create("rin") }.id
        val now = Instant.now()
        fun ago(days: Long) = now.minus(days, ChronoUnit.DAYS)
        fun turn(conversationId: String, at: Instant) {
            // The message map is appended directly to the server's record, and created_at is the
            // ISO instant that sets its age.
            account.conversations.first { it.id == conversationId }.messages +=
                mutableMapOf<String, Any?>("id" to 0, "role" to "user", "text" to "在吗", "created_at" to at.toString())
        }
        repeat(3) { turn(aoi, now) }
        repeat(2) { turn(rin, ago(40)) }
        turn(aoi, ago(400))
        // Worked totals: for all time, 6 turns, 3 calls, 120+600+300 s = 1020 s = 17 min, and 2
        // gifts. For the past year, 5 turns, 2 calls, 720 s = 12 min, and 1 gift. For the past 30
        // days, 3 turns, 1 call, 2 min, and 1 gift.
        account.calls += listOf(CallRecord("aoi", aoi, now, 120.0), CallRecord("rin", rin, ago(40), 600.0), CallRecord("aoi", aoi, ago(400), 300.0))
        account.gifts += listOf(GiftRecord("aoi", "daisy", true, now), GiftRecord("rin", "daisy", false, ago(400)))
    }

    private fun openStats() {
        launch()
        compose.waitForText("设置")
        click("设置")
        compose.waitForText("统计")
        pause()
        click("统计")
        pause()
    }

    /** The figure card titled [label] shows [value]. */
    private fun figure(label: String, value: Int) =
        compose.onAllNodes(hasText("$value") and hasParent(hasAnyChild(hasText(label)))).fetchSemanticsNodes().isNotEmpty()

    private fun range(chip: String, turns: Int, calls: Int, minutes: Int, given: Int) {
        compose.waitForText(chip)
        // The chip is clicked again until all four figures match, because they change only after
        // the range has loaded.
        retry({ click(chip) }) { figure("回合", turns) && figure("通话", calls) && figure("通话时长", minutes) && figure("送出的礼物", given) }
    }

    @Test fun eachRangeShowsWhatWasDoneInIt() {
        signIn(server)
        somethingWasDone()
        openStats()
        range("全部", turns = 6, calls = 3, minutes = 17, given = 2)
        // Aoi has 3+1 = 4 turns over all time.
        compose.waitForText("4 回合")
        compose.waitForText("礼物送得最多：青井 葵（1 件）")
        range("近一年", turns = 5, calls = 2, minutes = 12, given = 1)
        // Rin's 600 s call within the past year shows as 10 minutes.
        compose.waitForText("10 分")
        range("近 30 天", turns = 3, calls = 1, minutes = 2, given = 1)
        // In the past 30 days only Aoi's 3 turns remain.
        compose.waitForText("3 回合")
    }

    @Test fun shareWritesThePictureAndOffersItThroughTheChooser() {
        signIn(server)
        somethingWasDone()
        openStats()
        compose.settle { figure("回合", 6) }
        compose.onNodeWithContentDescription("分享统计").performClick()
        compose.settle { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://sc.eidolon.nativeapp.fileprovider", "${uri.scheme}://${uri.authority}")
        val file = File(activity.cacheDir, "share/eidolon-stats.png")
        val shared = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The bytes read through the content URI must equal the picture written to the cache.
        assertArrayEquals(file.readBytes(), shared)
    }

    @Test fun aServerErrorShowsWithRetryAndNothingYetLeadsToTheChats() {
        signIn(server)
        // Only the first request to /api/stats fails, so the retry succeeds, and with no activity
        // it shows the empty state.
        server.down["/api/stats"] = 1
        openStats()
        compose.waitForText("统计没能读取")
        compose.waitForText("服务暂时不可用")
        click("重试")
        compose.waitForText("还没有可以统计的往来")
        click("去聊天")
        compose.waitForText("青井 葵")
        compose.settle { !compose.shows("还没有可以统计的往来") }
    }
}
