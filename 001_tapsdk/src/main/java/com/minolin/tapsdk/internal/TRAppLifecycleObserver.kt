/*
 * Relays app and activity lifecycle events to the shared SDK core. Process resume and pause, and
 * each activity resume and pause, set or clear SdkCore.sdkReady. Once the survey impression has
 * been reported, foreground, background and critical-memory notices go to the web view as script
 * calls. Activity creation, destruction, configuration changes and state saving are passed to the
 * dialog presenter, but only if one exists. When the dialog's host activity resumes and the web
 * view has no orchestrator, the dialog is dismissed. The most recently resumed activity is kept
 * weakly in activityRef.
 */
package com.minolin.tapsdk.internal

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TRAppLifecycleObserver(
) : DefaultLifecycleObserver,
    Application.ActivityLifecycleCallbacks,
    ComponentCallbacks,
    ComponentCallbacks2 {

    /**
     * Holds the last resumed activity without keeping it from being garbage-collected; it is null
     * until the first onActivityResumed.
     */
    var activityRef: WeakReference<Activity>? = null

    override fun onResume(owner: LifecycleOwner) {
        Logger.d("TRLog_LCO", "onResume(LifecycleOwner)")
        // Script calls are only sent after the impression is reported, but sdkReady is set
        // regardless.
        if (SdkCore.surveysImpressionReported) {
            SdkCore.webView?.callJs("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
            SdkCore.webView?.callJs("appDidBecomeActive()")
        }
        SdkCore.sdkReady = true
    }

    override fun onPause(owner: LifecycleOwner) {
        Logger.d("TRLog_LCO", "onPause(LifecycleOwner)")
        if (SdkCore.surveysImpressionReported) {
            SdkCore.webView?.callJs("appDidEnterBackground()")
        }
        SdkCore.sdkReady = false
    }

    // ComponentCallbacks
    override fun onConfigurationChanged(config: Configuration) {
        Logger.d("TRLog_LCO", "onConfigurationChanged")
        SdkCore.dialogPresenter?.onConfigurationChanged(config)
    }

    override fun onLowMemory() {
    }

    // ComponentCallbacks2
    override fun onTrimMemory(level: Int) {
        // Only the running-critical level is acted on; every other trim level is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Logger.d("TRLog_LCO", "Critical Memory Pressure")
            if (SdkCore.surveysImpressionReported) {
                SdkCore.webView?.callJs("outOfMemoryWarning()")
            }
        }
    }

    // ActivityLifecycleCallbacks
    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("TRLog_LCO", "onActivityCreated: ${activity.javaClass.simpleName}")
        // Every created activity is passed on with its saved bundle, which may carry the restore
        // flag set in onActivitySaveInstanceState.
        SdkCore.dialogPresenter?.onCreate(activity, savedInstanceState)
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityPreStarted(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.d("TRLog_LCO", "onActivityStarted: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPostStarted(activity: Activity) {
    }

    override fun onActivityPreResumed(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.d("TRLog_LCO", "onActivityResumed: ${activity.javaClass.simpleName}")
        // Dismiss the dialog shown over this activity when no orchestrator is available anymore
        SdkCore.dialogPresenter?.let { presenter ->
            if (presenter.getActivity() == activity) {
                Logger.d("TRLog_NDA", "onResume()")
                if (SdkCore.webView?.orchestrator == null) {
                    val message = "onResume() orchestrator null.  exit interstitial dialog."
                    if (LogConfig.logLevel == LogLevel.DEBUG) {
                        Log.e("[TR] TRLog_NDA", message, null)
                    }
                    // Dismissal is posted to the main dispatcher rather than run inline in this
                    // callback.
                    CoroutineScope(Dispatchers.Main).launch {
                        presenter.dismiss()
                    }
                }
            }
        }
        activityRef = WeakReference(activity)
        // Both the process-level onResume and this callback set sdkReady, so the flag reflects
        // whichever of them fired last.
        SdkCore.sdkReady = true
    }

    override fun onActivityPrePaused(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.d("TRLog_LCO", "onActivityPaused: ${activity.javaClass.simpleName}")
        SdkCore.sdkReady = false
    }

    override fun onActivityPostPaused(activity: Activity) {
    }

    override fun onActivityPreStopped(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.d("TRLog_LCO", "onActivityStopped: ${activity.javaClass.simpleName}")
    }

    override fun onActivityPostStopped(activity: Activity) {
    }

    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.d("TRLog_LCO", "onActivitySaveInstanceState: ${activity.javaClass.simpleName}")
        SdkCore.dialogPresenter?.let {
            // Marks the state for restore only when the saved activity hosts the dialog, both in
            // the outgoing bundle under "restore" and on the presenter.
            if (it.getActivity() == activity) {
                Logger.d("TRLog_NDA", "onSaveInstanceState()")
                outState.putBoolean("restore", true)
                it.restoreState = true
            }
        }
    }

    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityPreDestroyed(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.d("TRLog_LCO", "onActivityDestroyed: ${activity.javaClass.simpleName}")
        // Every destroyed activity is passed on, not just the dialog's host, unlike the resume and
        // save-state handling.
        SdkCore.dialogPresenter?.onDestroy(activity)
    }

    override fun onActivityPostDestroyed(activity: Activity) {
    }
}
