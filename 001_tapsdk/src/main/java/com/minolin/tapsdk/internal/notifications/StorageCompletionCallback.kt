/*
 * Turns a stored token and identifier into an SDK init run for the notification activity. When
 * init completes, it wakes a thread blocked on that activity's lock. Errors are dropped and no
 * failure callback is passed, so if init fails, the waiter is never notified and only returns when
 * its own timed wait runs out.
 */
package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.SdkCore

// Callback for storage parameter completion.
internal class StorageCompletionCallback(
    private val activity: TRNotificationActivity,
) : (String, String) -> Unit {
    override fun invoke(apiToken: String, userIdentifier: String) {
        SdkCore.init(
            apiToken = apiToken,
            userIdentifier = userIdentifier,
            appContext = activity.applicationContext,
            placementConfig = null,
            errorCallback = ignoreError(),
            initializationCompleteCallback = { wakeWaiter(activity) },
            initializationFailureCallback = null,
            onUserHashGeneratedCallback = null
        )
    }

    private companion object {
        fun ignoreError(): TRErrorCallback = TRErrorCallback { it -> }

        // Wakes the thread waiting on the activity's lock for initialization.
        fun wakeWaiter(activity: TRNotificationActivity) {
            // The lock must be held to call notify, or notify throws IllegalMonitorStateException.
            // Notify wakes only one thread waiting on this lock.
            synchronized(activity.lock) {
                runCatching { (activity.lock as java.lang.Object).notify() }
            }
        }
    }
}
