/*
 * Covers push notices. Enabling push makes PushController ask for PushService, but Robolectric
 * only records that start, so pushOn builds the service and starts it by hand with the recorded
 * intent. When the service's stream is open, the stub lists it in account.push, and each reach-out
 * then becomes a notification whose content intent opens the chat. KEEP_ALIVE_MS is a field on
 * StubServer itself, so it is shortened before each test and set back to 20 000 afterwards.
 */
package sc.eidolon.nativeapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sc.eidolon.nativeapp.push.PushService
import sc.eidolon.stub.StubServer

/** Push notices: PushController starts PushService, which shows each reach-out the stand-in sends. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    private val application get() = ApplicationProvider.getApplicationContext<EidolonApplication>()
    private val account get() = server.account("制作人")
    private val notices get() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun allowNotices() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StubServer.KEEP_ALIVE_MS = 100
    }

    @After fun usualKeepAlive() {
        StubServer.KEEP_ALIVE_MS = 20_000
    }

    /** Signed in with push on: the service that PushController asks for, running with its stream open. */
    private fun pushOn(): ServiceController<PushService> {
        signIn(server)
        container.push.setEnabled(true)
        // startService is recorded but not run, so the test waits for a recorded intent that names
        // PushService.
        compose.settle { shadowOf(application).peekNextStartedService()?.component?.className == PushService::class.java.name }
        // The arguments to startCommand are flags 0 and start id 1. The stop action later arrives
        // with start id 2.
        val service = Robolectric.buildService(PushService::class.java, shadowOf(application).nextStartedService).create().startCommand(0, 1)
        // The service counts as ready only when the stub holds a push stream for the account.
        compose.settle { account.push.isNotEmpty() }
        return service
    }

    /**
     * Drains the stopped-service intents that were recorded and returns their class names. Each
     * call uses them up, so the bare calls clear old entries before the next check.
     */
    private fun stoppedServices() = generateSequence { shadowOf(application).nextStoppedService }.map { it.component?.className }.toList()

    @Test fun aReachOutShowsANoticeWhoseTapOpensHerChat() {
        val service = pushOn()
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals("正在接收搭话", ongoing.extras.getString(Notification.EXTRA_TEXT))
        // The foreground notice must carry FLAG_ONGOING_EVENT.
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        server.reachOut("制作人", "aoi", "会いたいな。", "想见你了。")
        compose.settle { notices.any { it.extras.getString(Notification.EXTRA_TITLE) == "青井 葵" } }
        val notice = notices.single { it.extras.getString(Notification.EXTRA_TITLE) == "青井 葵" }
        assertEquals("想见你了。", notice.extras.getString(Notification.EXTRA_TEXT))
        // Launching with the intent stored in the notice's PendingIntent does what a tap on the
        // notice would do.
        launch(shadowOf(notice.contentIntent).savedIntent)
        compose.waitForText("会いたいな。", substring = true)
        compose.settle { compose.describes("发送") }
    }

    @Test fun theStopActionTurnsPushOffAndSigningOutStopsTheService() {
        val service = pushOn()
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "停止推送" }
        stoppedServices()
        // The stop action's intent, sent as a second start command, must stop the service and turn
        // push off both in memory and in the stored preferences.
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(container.push.enabled.value)
        compose.settle { PushService::class.java.name in stoppedServices() }
        runBlocking { assertFalse(container.preferences.pushEnabled()) }
        service.destroy()

        val again = pushOn()
        stoppedServices()
        runBlocking { container.session.logout().getOrThrow() }
        compose.settle { PushService::class.java.name in stoppedServices() }
        again.destroy()
        // After destroy, the stub no longer holds a stream for the account.
        compose.settle { account.push.isEmpty() }
        // A start that comes while signed out (the system restarting it) stops at once.
        val restarted = Robolectric.buildService(PushService::class.java, Intent()).create().startCommand(0, 1)
        compose.settle { shadowOf(restarted.get()).isStoppedBySelf }
    }
}
