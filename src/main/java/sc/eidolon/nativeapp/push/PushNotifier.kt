package sc.eidolon.nativeapp.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import sc.eidolon.nativeapp.MainActivity
import sc.eidolon.nativeapp.R
import sc.eidolon.nativeapp.data.api.PushEventDto

/**
 * Turns a [PushEventDto] into a system notification on the "reach_outs"
 * channel. Tapping opens the app with the event's character and conversation.
 * The conversation id's hash is used as the notification id, so a newer event
 * for the same conversation replaces the older one.
 */
class PushNotifier(private val context: Context) {

    private val manager = requireNotNull(context.getSystemService(NotificationManager::class.java))

    init {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "搭话",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "角色主动发来的消息"
        }
        // Recreating an existing channel leaves the user's importance setting unchanged, so
        // repeating this per instance is harmless.
        manager.createNotificationChannel(channel)
    }

    fun show(event: PushEventDto) {
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return // permission denied; nothing is shown
        }

        // Tap → open the app at this conversation; the extras carry the target.
        val tap = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the extras to an existing MainActivity through
            // onNewIntent rather than stacking a copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_CHARACTER_ID, event.characterId)
            putExtra(MainActivity.EXTRA_CONVERSATION_ID, event.conversationId)
        }
        // The per-conversation request code keeps PendingIntents apart, and UPDATE_CURRENT
        // refreshes the extras of an existing one.
        val pending = PendingIntent.getActivity(
            context,
            event.conversationId.hashCode(),
            tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(event.title.ifBlank { "Eidolon" })
            .setContentText(event.body.ifBlank { "她给你发来一条消息" })
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Two conversation ids with equal hashes would replace each other's notification.
        manager.notify(event.conversationId.hashCode(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "reach_outs"
    }
}
