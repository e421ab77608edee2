/*
 * Saves the notification prompt settings to private shared preferences, then runs the completion
 * lambda on the main thread.
 */
package com.minolin.tapsdk.internal.callback

import android.content.Context
import com.minolin.tapsdk.internal.models.NotificationData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveNotificationPrompt(
    private val context: Context,
    private val state: NotificationData,
    private val onComplete: RequestNotificationPermissionLambda,
) {

    suspend fun save() {
        // commit() writes synchronously, so onComplete runs only after the values are written. The
        // interval is stored in milliseconds, so 30 seconds becomes 30000.
        context.getSharedPreferences(
            "com.minolin.tapsdk.internal.tap_research_preferences",
            Context.MODE_PRIVATE,
        ).edit()
            .putBoolean(CAN_PROMPT_KEY, state.canPrompt)
            .putLong(INTERVAL_KEY, state.repromptIntervalSeconds * MILLIS_PER_SECOND)
            .commit()

        // onComplete is switched to Dispatchers.Main, so it runs on the main thread whatever
        // dispatcher called save.
        withContext(Dispatchers.Main) {
            onComplete.invoke()
        }
    }

    private companion object {
        const val CAN_PROMPT_KEY = "notification_can_prompt"
        const val INTERVAL_KEY = "notification_reprompt_interval_millis"
        const val MILLIS_PER_SECOND: Long = 1_000
    }
}
