package com.pelrora.uniclip.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelrora.uniclip.MainActivity
import com.pelrora.uniclip.R
import com.pelrora.uniclip.SendToMacActivity

/**
 * Helper class to create the persistent notification.
 */
object NotificationHelper {
    /**
     * Keep this ID stable, because a new ID creates a separate channel and drops the user's
     * settings for the old one.
     */
    private const val CHANNEL_ID = "clipboard_sync_channel"

    const val NOTIFICATION_ID = 1

    fun createNotification(context: Context): Notification {
        // The channel must exist before this notification is posted. Re-creating an existing
        // channel ID keeps its importance and the user's settings, so calling this on every build
        // is harmless.
        createNotificationChannel(context)

        // Intent to open the app if the user taps the notification body
        val contentIntent = Intent(context, MainActivity::class.java)
        // Request codes 0 and 101 keep the two PendingIntents distinct, so FLAG_UPDATE_CURRENT on
        // one never replaces the other.
        val contentPendingIntent = PendingIntent.getActivity(
            context, 0, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Action Button: Send to Mac
        // Explicit intent for the transfer screen
        val sendIntent = Intent(context, SendToMacActivity::class.java).apply {
            action = "com.pelrora.uniclip.ACTION_SYNC_CLIPBOARD"
            // CLEAR_TOP reuses an open transfer screen instead of stacking a new copy on each tap.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        
        // Flags: IMMUTABLE and UPDATE_CURRENT to refresh the intent extras
        val sendPendingIntent = PendingIntent.getActivity(
            context, 101, sendIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The channel ID here must match the one registered in createNotificationChannel.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.notification_channel_name))
            .setContentText(context.getString(R.string.notification_content))
            .setSmallIcon(R.mipmap.ic_launcher) // As the Status Bar icon
            .setContentIntent(contentPendingIntent)
            .addAction(
                R.drawable.ic_stat_name, // Tray icon for the action
                context.getString(R.string.action_send_current_clip),
                sendPendingIntent
            )
            .setOngoing(true) // Cannot swipe to dismiss
            .setPriority(NotificationCompat.PRIORITY_LOW) // Silent/No sound
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Creates the channel.
     */
    private fun createNotificationChannel(context: Context) {
        val serviceChannel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW // Prevents sound and heads-up notifications
        ).apply {
            description = "Shows that UniClip is active and connected in the background"
            setShowBadge(false) // No launcher badge
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }
}
