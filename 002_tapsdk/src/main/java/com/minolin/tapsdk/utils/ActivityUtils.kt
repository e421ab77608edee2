package com.minolin.tapsdk.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.WindowManager

/**
 * Provides screen-related objects which can be used by other classes.
 */
internal object ActivityUtils {

    private const val LOG_TAG = "ActivityUtils"

    /**
     * @param logTag: Tag to distinguish the calls signing off the method.
     * @param activity: A reference of the partner activity running ad.
     * All the window flags to show the activity on the lockscreen.
     */
    internal fun allowShowFromLockscreen(logTag: String, activity: Activity) {
        try {
            // From API 27 the Activity methods replace window flags deprecated there; older
            // versions still need the flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.apply {
                    setShowWhenLocked(true)
                    setTurnScreenOn(true)
                }
            } else {
                @Suppress("DEPRECATION")
                activity.window.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                    addFlags(
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    )
                }
            }
        } catch (e: Throwable) {
            LogUtils.e(logTag, "allowShowFromLockscreen failed", e)
        }
    }

    /**
     * Returns a String containing some details about the current application memory.
     */
    internal fun memorySnapshot(context: Context?): String {
        return try {
            // A null context gives an empty string, the same result as a failure.
            if (context == null) return ""
            with(context) {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)

                // Values are GiB as doubles; e.g. availMem 3221225472 bytes prints 3.0.
                StringBuilder()
                    .append("[Avail. Mem: ").append(memoryInfo.availMem / (1024.0 * 1024.0 * 1024.0))
                    .append("\nTotal: ").append(memoryInfo.totalMem / (1024.0 * 1024.0 * 1024.0))
                    .append(']')
                    .toString()
            }
        } catch (t: Throwable) {
            LogUtils.internal(LOG_TAG, "could not determine memory snapshot: $t")
            ""
        }
    }

    /**
     * Returns an array with the total memory and the used memory on the current device.
     */
    internal fun usedMemory(context: Context?): Array<String>? {
        // A null context or any failure returns null rather than an array.
        if (context == null) return null
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)

            // These are MiB, unlike memorySnapshot's GiB; e.g. totalMem 4294967296 bytes gives
            // 4096.0.
            val availMemInfo     = memoryInfo.availMem / (1024.0 * 1024.0)
            val totalMemInfo     = memoryInfo.totalMem  / (1024.0 * 1024.0)
            val totalMemory      = totalMemInfo.toString()
            // "Used" is total minus available device memory, not this app's heap.
            val usedMemory       = (totalMemInfo  - availMemInfo).toString()

            // Index 0 is total, index 1 is used.
            arrayOf(totalMemory, usedMemory)
        } catch (t: Throwable) {
            LogUtils.internal(LOG_TAG, "could not determine available memory: $t")
            null
        }
    }
}
