// Stand-in for androidx.core.app.NotificationCompat: the called members, handing on to
// android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = -1
    const val CATEGORY_SERVICE = "service"

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * This constructor needs API 26; NotificationCompat's builder also runs on older releases
         * and ignores the channel there.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun build(): Notification = builder.build()
    }
}
