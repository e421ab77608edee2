/*
 * Two Android helpers that take an activity or context: one lets an activity appear over the lock
 * screen and wake the display, the other reports device RAM as strings. Both catch every
 * Throwable, so callers never see an exception. The lock-screen helper logs a failure only when
 * LogConfig.logLevel is DEBUG, and the memory helper signals failure by returning null.
 */
package com.minolin.tapsdk.internal.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowManager
import com.minolin.tapsdk.state.LogLevel

internal object ActivityLogger {
    fun allowShowFromLockscreen(logTag: String, activity: Activity) {
        try {
            // API 27 and later use the Activity methods. Older releases need window flags, which
            // on that path also keep the screen on and allow locking while it is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true)
                activity.setTurnScreenOn(true)
            } else {
                val window = activity.window
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                )
            }
        } catch (e: Throwable) {
            if (LogConfig.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] $logTag", "allowShowFromLockscreen failed", e)
            }
        }
    }

    // returns [total, used] in megs
    fun getMemoryUsage(context: Context): Array<String>? {
        return try {
            val activityManager = context.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // 0x100000 is 1,048,576 bytes per megabyte, so a totalMem of 4,294,967,296 gives
            // 4096.0, returned as "4096.0"; used memory is total minus available.
            val availableMegs: Double = memoryInfo.availMem / 0x100000L.toDouble()
            val totalMegs: Double = memoryInfo.totalMem / 0x100000L.toDouble()
            val totalRAM = totalMegs.toString()
            val usedMemory = (totalMegs - availableMegs).toString()
            arrayOf(totalRAM, usedMemory)
        } catch (t: Throwable) {
            null
        }
    }
}
