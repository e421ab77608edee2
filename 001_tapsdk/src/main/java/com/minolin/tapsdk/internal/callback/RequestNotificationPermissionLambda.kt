/*
 * Starts the Android notification permission flow against the activity tracked by
 * SdkCore.appLifecycleObserver. It goes ahead only when the weak reference still holds a live,
 * non-destroyed activity and POST_NOTIFICATIONS is not yet granted. It then builds a
 * NotificationCallback and runs PermissionStateLoader on an IO coroutine. Any Throwable is written
 * to NotificationLogger.
 */
package com.minolin.tapsdk.internal.callback

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.notifications.NotificationCallback
import com.minolin.tapsdk.internal.notifications.NotificationLogger
import com.minolin.tapsdk.internal.notifications.PermissionStateLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object RequestNotificationPermissionLambda : () -> Unit {
    override fun invoke() {
        // A missing reference, a collected activity or a destroyed activity ends the call
        // silently.
        SdkCore.appLifecycleObserver.activityRef?.let { weakRef ->
            weakRef.get()?.let { activity ->
                if (!activity.isDestroyed) {
                    try {
                        NotificationManagerCompat.from(activity)
                        if (ActivityCompat.checkSelfPermission(
                                activity, Manifest.permission.POST_NOTIFICATIONS
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API
                            // 33), so older versions do nothing here.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                val stateCallback = NotificationCallback(activity)
                                CoroutineScope(Dispatchers.IO).launch {
                                    PermissionStateLoader(activity, stateCallback)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        NotificationLogger.log("requestPostNotificationPermissions $t")
                    }
                }
            }
        }
    }
}
