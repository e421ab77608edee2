package com.minolin.tapsdk.internal.notifications

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the notification prompt state from SharedPreferences and delivers
 * the result on Dispatchers.Main via a `PermissionStateDelivery`.
 *
 * The callback receives true only if we can prompt AND the last prompt was not
 * "recent" (based on the reprompt interval).
 */
class PermissionStateLoader(
    private val activity: Activity,
    private val callback: NotificationCallback
) {
    suspend fun load() {
        val prefs = activity.getSharedPreferences(
            "com.minolin.tapsdk.internal.tap_research_preferences",
            Context.MODE_PRIVATE
        )
        val canPrompt =
            prefs.getBoolean("notification_can_prompt", false)
        val lastPrompt =
            prefs.getLong("last_notification_permission_request_millis", 0L)
        val interval = prefs.getLong("notification_reprompt_interval_millis", 0L)
        // With the default interval of 0 this is false. Example: lastPrompt 1,000, now 5,000,
        // interval 10,000 gives 4,000 < 10,000, so it counts as recent.
        val recentlyPrompted = (System.currentTimeMillis() - lastPrompt) < interval
        // The callback always runs on the main thread.
        withContext(Dispatchers.Main) {
            PermissionStateDelivery(callback, canPrompt, recentlyPrompted).deliver()
        }
    }
}
