/*
 * Runs a foreground service that keeps a push event stream open and shows each received event as a
 * notification. onStartCommand handles the stop action, puts the service in the foreground, then
 * launches at most one connection coroutine in scope. That coroutine waits for the session to
 * finish loading and stops the service unless the user is signed in and push is enabled; otherwise
 * it runs keepConnected's reconnect loop. onDestroy cancels both the connection and the scope.
 */
package sc.eidolon.nativeapp.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.EidolonApplication
import sc.eidolon.nativeapp.MainActivity
import sc.eidolon.nativeapp.R
import sc.eidolon.nativeapp.session.SessionState

/**
 * 维持搭话推送连接的前台服务。
 *
 * 在 [scope] 中运行自动重连的 [keepConnected] 循环，收到的事件交给 pushNotifier 显示。
 * 前台通知为 PRIORITY_MIN、静音，并带有「停止推送」按钮。
 */
class PushService : Service() {

    /**
     * SupervisorJob keeps a failing child from cancelling the scope; IO suits the blocking network
     * stream.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Checked on each start command so repeated starts never open a second connection.
     */
    private var connection: Job? = null

    override fun onCreate() {
        super.onCreate()
        val manager = requireNotNull(getSystemService(NotificationManager::class.java))
        // The channel must exist before startInForeground posts its notification on
        // CHANNEL_SERVICE.
        val channel = NotificationChannel(
            CHANNEL_SERVICE, "推送服务",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "维持搭话推送的后台连接"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val container = (application as EidolonApplication).container

        // 通知上的停止按钮：关闭推送设置并停止服务。
        if (intent?.action == ACTION_STOP) {
            // Disabling the preference first means a later start reaches the pushEnabled check and
            // stops again.
            container.push.setEnabled(false)
            stopSelf()
            // Not sticky, so the system does not recreate a service the user stopped.
            return START_NOT_STICKY
        }

        // Runs on every non-stop start, including when a connection already exists, because a
        // service started with startForegroundService must call startForeground.
        startInForeground()

        if (connection?.isActive == true) return START_STICKY
        connection = scope.launch {
            // 等会话解析完成（不再是 Loading）；未登录或推送已关闭时停止服务。
            val state = container.session.state.first { it !is SessionState.Loading }
            // stopSelf leads to onDestroy, which cancels this coroutine along with the scope.
            if (state !is SessionState.SignedIn || !container.preferences.pushEnabled()) {
                stopSelf(); return@launch
            }
            keepConnected(container)
        }
        return START_STICKY
    }

    /**
     * 循环连接推送事件流，每个事件交给 pushNotifier 显示。
     * 断线后等待再重连：从 1 秒起，每次翻倍，最多 60 秒；收到过事件则重置为 1 秒。
     * CancellationException 照常抛出，其他异常只触发重连。
     */
    internal suspend fun keepConnected(container: AppContainer) {
        // With no events, successive waits are 1, 2, 4, 8, 16, 32, 60, 60 seconds.
        val min = 1_000L
        val max = 60_000L
        var wait = min
        while (coroutineContext.isActive) {
            // Reset per attempt; true only if this connection delivered at least one event.
            var sent = false
            try {
                // A stream that ends normally also falls through to the delay and a reconnect.
                container.api.pushEvents().collect { sent = true; container.pushNotifier.show(it) }
            } catch (err: CancellationException) {
                // Rethrown so cancellation from onDestroy ends the loop instead of counting as a
                // disconnect.
                throw err
            } catch (_: Exception) {
            }
            if (sent) wait = min
            if (!coroutineContext.isActive) return
            delay(wait)
            // Doubling happens after the delay: 32 s becomes 64 s, capped to 60 s.
            wait = (wait * 2).coerceAtMost(max)
        }
    }

    override fun onDestroy() {
        connection?.cancel()
        connection = null
        scope.cancel()
        super.onDestroy()
    }

    private fun startInForeground() {
        // Request codes 2 and 1 keep the stop and open PendingIntents distinct.
        val stopIntent = PendingIntent.getService(
            this, 2,
            Intent(this, PushService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val openIntent = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this, 1, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Eidolon")
            .setContentText("正在接收搭话")
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(contentIntent)
            .addAction(0, "停止推送", stopIntent)
            .build()

        // On Android 14 and later the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val CHANNEL_SERVICE = "push_service"

        /**
         * Reused on every startForeground call, so repeated starts update one notification.
         */
        private const val NOTIFICATION_ID = 1

        private const val ACTION_STOP = "sc.eidolon.nativeapp.STOP_PUSH"

        /** 以前台服务方式启动；启动失败时忽略异常。 */
        fun start(context: Context) {
            val intent = Intent(context, PushService::class.java)
            try {
                // If the platform refuses the start, the service simply does not run; nothing
                // retries.
                context.startForegroundService(intent)
            } catch (_: Exception) {
            }
        }

        /** 停止服务。 */
        fun stop(context: Context) {
            // Unlike the notification's stop button, this leaves the push preference unchanged.
            context.stopService(Intent(context, PushService::class.java))
        }
    }
}
