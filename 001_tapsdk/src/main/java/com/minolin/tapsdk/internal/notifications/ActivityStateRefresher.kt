package com.minolin.tapsdk.internal.notifications

import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.state.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ActivityStateRefresher(private val activity: TRNotificationActivity) {
    // Block until we can launch or bail out if init is bad.
    fun refresh() {
        synchronized(activity.lock) {
            // Waits at most 6000 ms for the init callback's notify, and not at all once init has
            // finished. After a timeout or interrupt it continues anyway, and the init state below
            // decides what happens.
            if (SdkCore.initState.state != SdkState.initialized) {
                runCatching { (activity.lock as java.lang.Object).wait(6000L) }
            }
        }
        when (SdkCore.initState.state) {
            SdkState.initialized -> {
                val notificationItem = activity.notificationItem
                // Setting the flag before launching stops a later refresh from opening the same
                // notification again.
                if (notificationItem != null && !activity.notificationHandled) {
                    activity.let { act ->
                        act.notificationHandled = true
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        activity.openNotification(activity, notificationItem)
                    }
                }
            }
            else -> {
                // Any state other than initialized starts the launcher activity and closes this
                // one.
                activity.let { it ->
                    it.notificationHandled = true
                    TRNotificationActivity.startAppLauncherActivity(it)
                    it.finish()
                }
            }
        }
    }
}
