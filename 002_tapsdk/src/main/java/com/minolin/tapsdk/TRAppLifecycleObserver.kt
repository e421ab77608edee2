/*
 * Relays Android app, activity, configuration and memory callbacks into shared MinoLin state.
 * Foreground and background changes become JavaScript calls on MinoLin.orchestrator and update
 * MinoLin.appInForeground. Activity create, resume, save-state and destroy events, plus
 * configuration changes, go to MinoLin.trDialogNonActivity. Each forward uses a safe call, so when
 * those objects are null only the logging happens. Most other callbacks only log or are empty
 * stubs the interfaces require.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.utils.LogUtils
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
internal class TRAppLifecycleObserver : ComponentCallbacks, ComponentCallbacks2,
    Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * Log tag shared by every message this observer writes through LogUtils.internal.
     */
    private val TAG = "TRLog_LCO"

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    /**
     * Tells the script the app became active, then sets appInForeground to true; with a null
     * orchestrator only the flag changes.
     */
    override fun onResume(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onResume")
        MinoLin.orchestrator?.evaluateJavascript("appDidBecomeActive()")
        MinoLin.appInForeground = true
    }

    /**
     * Mirror of onResume: the script hears about backgrounding first, then appInForeground is
     * cleared.
     */
    override fun onPause(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onPause")
        MinoLin.orchestrator?.evaluateJavascript("appDidEnterBackground()")
        MinoLin.appInForeground = false
    }

    override fun onStop(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onStop")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        LogUtils.internal(TAG, "onDestroy")
    }

    /**
     * Passes the new Configuration unchanged to trDialogNonActivity when it is set; otherwise this
     * only logs.
     */
    override fun onConfigurationChanged(config: Configuration) {
        LogUtils.internal(TAG, "onConfigurationChanged")
        MinoLin.trDialogNonActivity?.onConfigurationChanged(config)
    }

    override fun onLowMemory() {}

    override fun onTrimMemory(level: Int) {
        // Only the critical running level reaches the script; for example, TRIM_MEMORY_RUNNING_LOW
        // or TRIM_MEMORY_UI_HIDDEN fall through with no log and no call.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            LogUtils.internal(TAG, "Critical Memory Pressure")
            MinoLin.orchestrator?.evaluateJavascript("outOfMemoryWarning()")
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPreResumed(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        LogUtils.internal(TAG, "onActivityCreated: ${activity.javaClass.simpleName}")
        // storeTag runs on every activity creation, before the dialog receives the same activity
        // and saved state.
        MinoLin.orchestrator?.storeTag()
        MinoLin.trDialogNonActivity?.onCreate(activity, savedInstanceState)
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.internal(TAG, "onActivityStarted: ${activity.javaClass.simpleName}")
    }

    override fun onActivityResumed(activity: Activity) {
        LogUtils.internal(TAG, "onActivityResumed: ${activity.javaClass.simpleName}")
        // Of start, resume, pause and stop, only resume is forwarded; the others just log the
        // activity's simple class name.
        MinoLin.trDialogNonActivity?.onResume(activity)
    }

    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {
        LogUtils.internal(TAG, "onActivityPaused: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPrePaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        LogUtils.internal(TAG, "onActivityStopped: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPreStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        LogUtils.internal(TAG, "onActivitySaveInstanceState: ${activity.javaClass.simpleName}")
        // Hands the same outState Bundle to the dialog; onActivityCreated later passes the
        // restored Bundle back as savedInstanceState.
        MinoLin.trDialogNonActivity?.onSaveInstanceState(activity, outState)
    }

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        LogUtils.internal(TAG, "onActivityDestroyed: ${activity.javaClass.simpleName}")
        // Forwards the destroyed activity to trDialogNonActivity after logging.
        MinoLin.trDialogNonActivity?.onDestroy(activity)
    }

    override fun onActivityPreStarted(activity: Activity) {}

    override fun onActivityPostStopped(activity: Activity) {}
    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPreDestroyed(activity: Activity) {}
    override fun onActivityPostStarted(activity: Activity) {}
    override fun onActivityPostDestroyed(activity: Activity) {}
    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPostPaused(activity: Activity) {}
}
