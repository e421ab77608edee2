package com.minolin.tapsdk.internal.notifications

import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import androidx.work.WorkManager

/**
 * Cancels scheduled and posted offers notifications:
 * cancels WorkManager tasks by tag and dismisses active notifications
 * whose tag contains `com.minolin.tapsdk.TR_offers_tag`.
 */
class OfferNotificationCanceller(private val context: Context) {
    suspend fun cancel() {
        try {
            // Cancel scheduled notification work
            WorkManager.getInstance(context).cancelAllWorkByTag("com.minolin.tapsdk.TR_Notification")

            // Dismiss any currently visible offer notifications (tag-prefixed)
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // activeNotifications lists only notifications that this app has posted.
            val activeNotifications: Array<StatusBarNotification> = nm.activeNotifications
            activeNotifications.forEach { sbn ->
                val tag = sbn.tag
                // Matches the worker's "com.minolin.tapsdk.TR_offers_tag_<id>" tags with any
                // id. Notifications without a tag are left alone.
                if (tag != null && tag.contains("com.minolin.tapsdk.TR_offers_tag")) {
                    nm.cancel(sbn.tag, sbn.id)
                }
            }
        } catch (t: Throwable) {
            // Errors are logged and not thrown, so the caller never sees a failure.
            NotificationLogger.log("cancelAllOffersNotifications failed: ${t.message}")
        }
    }
}
