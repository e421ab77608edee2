package com.minolin.tapsdk.internal.notifications

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads notification remote data (image) and applies it to the UI.
 */
internal class NotificationDataLoader(
    private val activity: TRNotificationActivity
) {
    /**
     * Loads the notification image (if any) and updates UI on Main.
     */
    suspend fun load() {
        val notificationItem = activity.notificationItem
        if (notificationItem == null) return

        val url = notificationItem.imageUrl
        // Null, empty or whitespace-only URLs return early, so no image is fetched and the UI
        // stays unchanged.
        if (url.isNullOrBlank()) return

        val bitmap = NotificationConfig.loadImage(activity, url)
        // The image loads on the caller's dispatcher; only the view update moves to Main, where
        // views must be touched.
        withContext(Dispatchers.Main) {
            showNotificationImage(activity, bitmap)
        }
    }
}
