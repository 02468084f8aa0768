/*
 * Drives MainActivity through the AppTest harness from the welcome page to the conversation list,
 * covering the browser start of sign-in, the server setup form, the redirects the browser hands
 * back and the banned and unreachable states. Each test begins from an emptied settings store, so
 * a test either signs in through the screens or calls signIn before launch. Screen waits are
 * paired with direct reads of container.session, so a test checks both what the user sees and the
 * session state behind it.
 */
package sc.eidolon.nativeapp

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sc.eidolon.nativeapp.session.SessionState

/** The start, sign-in, server setup and the conversation list, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest : AppTest() {

    @Test fun welcomeStartPreparesTheBuiltInServerAndOpensTheBrowser() {
        launch()
        compose.waitForText("使用 GitHub 登录")
        click("使用 GitHub 登录")
        // Robolectric records a startActivity call instead of running it, so the test polls until
        // an intent has been recorded and then reads that intent.
        compose.settle { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://app-server.example/api/auth/github/start?mobile=1", started.dataString)
    }

    /** The welcome page's start, and a sign-in the user cancelled in the browser: the login page shows. */
    private fun pastWelcome() {
        launch()
        compose.waitForText("使用 GitHub 登录")
        click("使用 GitHub 登录")
        // The welcome button sets a server before it opens the browser. Waiting for serverUrl
        // means the cancelled redirect sent next reaches a session that already has a server.
        compose.settle { container.session.serverUrl != null }
        deliver("eidolon://auth?error=cancelled")
        compose.waitForText("已取消登录。")
    }

    @Test fun serverSetupRefusesABadAddressThenDevLoginAndConsentReachTheList() {
        pastWelcome()
        click("更换服务器")
        compose.waitForText("连接")
        // The invalid address must be refused on the form, with the scheme message shown, before
        // the stub's real url is typed into the same field.
        type("not a server", "服务器地址")
        click("连接")
        compose.waitForText("地址要以 http:// 或 https:// 开头", substring = true)
        type(server.url, "服务器地址")
        click("连接")
        compose.waitForText("用户名")
        type("凛的制作人", "用户名")
        click("登录")
        compose.waitForText("同意并开始")
        // Every toggleable node on the consent page is ticked by its index. The node list is
        // fetched again for each click, so a recomposition after one tick cannot leave a stale
        // node to click.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performClick() }
        click("同意并开始")
        compose.waitForText("朝日 凛")
        assertEquals("凛的制作人", container.session.account?.name)
    }

    @Test fun theOAuthRedirectSignsInAndAnErrorRedirectShowsItsMessage() {
        pastWelcome()
        // The built-in server is this machine's stand-in.
        runBlocking { container.session.prepareServer(server.url) }
        deliver("eidolon://auth?error=banned")
        compose.waitForText("这位用户已被封禁，无法登录。")
        // The stub's start endpoint answers with a redirect. Not following it captures the
        // Location header, which is the app link a browser would return, and deliver then hands
        // that link to onNewIntent.
        val location = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("${server.url}/api/auth/github/start?mobile=1").build()).execute().header("Location")!!
        deliver(location)
        compose.waitForText("同意并开始")
        // A good redirect stops at consent, not at the list.
        assertEquals(SessionState.NeedsConsent, container.session.state.value)
    }

    @Test fun theListShowsLastMessagesSearchNarrowsAndATapOpensHerChat() {
        signIn(server)
        // The reach-out is put on the server before launch, so the list's first load already shows
        // it as the last message.
        server.reachOut("制作人", "hana", "元気？", "最近好吗？")
        launch()
        compose.waitForText("最近好吗？", substring = true)
        type("しらいし", "搜索")
        compose.settle { !compose.shows("青井 葵") }
        assertFalse(compose.shows("朝日 凛"))
        click("白石 花")
        compose.waitForText("和白石 花 说点什么", substring = true)
    }

    @Test fun bannedAndUnreachableServersShowTheirMessagesAndActions() {
        signIn(server, "被封的人")
        launch()
        compose.waitForText("对话")
        server.ban("被封的人")
        // bootstrap runs by hand after the ban, so the session reloads while the activity is on
        // screen and the screen has to follow the new state.
        runBlocking { container.session.bootstrap() }
        compose.waitForText("这位用户已被封禁")
        click("退出登录")
        compose.settle { container.session.state.value == SessionState.SignedOut }

        signIn(server, "另一个人")
        // This gives the stub a failure count of 3 for the health endpoint. The bootstrap that
        // follows reports the server as unreachable, and the test expects the 重试 tap to reach the
        // list.
        server.down["/api/health"] = 3
        runBlocking { container.session.bootstrap() }
        compose.waitForText("连不上服务器")
        compose.waitForText("服务暂时不可用")
        click("重试")
        compose.waitForText("朝日 凛")
    }
}
