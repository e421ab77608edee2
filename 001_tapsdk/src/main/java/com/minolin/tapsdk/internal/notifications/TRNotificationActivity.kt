/*
 * A transparent activity that opens when an offer notification is tapped, and it ignores the back
 * button. onCreate builds a full-screen transparent layout with a centered ImageView and then
 * decodes the TRNotificationItem from the "notificationItem" extra. It logs OPENED and starts
 * NotificationDataLoader on the IO dispatcher. If the SDK core is neither initialized nor
 * initializing, it also refreshes state and starts a storage sync with a
 * StorageCompletionCallback. Otherwise it hands the item to NotificationOpenHandler once, guarded
 * by notificationHandled. The companion helpers open content or a survey through SdkCore only
 * while TRWebViewActivity.activityDestroyed is true, and they relaunch the host app at most once
 * per activity. onDestroy resets the per-instance fields.
 */
package com.minolin.tapsdk.internal.notifications

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

class TRNotificationActivity : Activity() {
    companion object {
        @JvmStatic
        var instanceCount = 0
 
        @JvmStatic
        fun showContent(placement: String?) {
            // A false activityDestroyed means a wall is still showing, so the request is logged
            // and dropped.
            if (!TRWebViewActivity.activityDestroyed) {
                NotificationLogger.log("cannot show content; wall already open")
                return
            }
            placement?.let {
                // A null placement does nothing, and the empty lambda discards the result
                // callback.
                SdkCore.showContent(it, null, null, { _ -> }, null)
            }
        }

        @JvmStatic
        fun showSurvey(placement: String?, surveyId: String?) {
            if (!TRWebViewActivity.activityDestroyed) {
                NotificationLogger.log("cannot show survey; wall already open")
                return
            }
            if (placement == null || surveyId == null) return
            var surveyIdString = ""
            val surveys = SdkCore.getSurveys(placement) { _ -> }
            // Suppose the surveys have ids "a1" and "b7" and surveyId is "b7": the first survey
            // gives "a1", then the exact match overrides it to "b7". If surveyId were "c9", the id
            // would fall back to "a1".
            val surveyForAutoShow = if (!surveys.isNullOrEmpty()) surveys.first() else null
            val surveyForParam = surveys?.firstOrNull { it.surveyId == surveyId }
            if (surveyForAutoShow != null) { surveyIdString = surveyForAutoShow.surveyId.toString() }
            if (surveyForParam != null) { surveyIdString = surveyForParam.surveyId.toString() }
            // A null or empty survey list leaves the string blank, so no survey is shown.
            if (surveyIdString.isNotBlank()) {
                val errorListener = TRErrorCallback { }
                CoroutineScope(Dispatchers.IO).launch {
                    SdkCore.showSurveyWhenReady(placement, errorListener, null, null, surveyIdString)
                }
            }
        }

        @JvmStatic
        fun startAppLauncherActivity(activity: TRNotificationActivity) {
            // The launchedApp flag makes a second call on the same activity return early;
            // onDestroy clears it.
            if (activity.launchedApp) return
            activity.launchedApp = true
            try {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity, and then nothing is started.
                val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                if (intent != null) {
                    intent.flags = intent.flags + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivity(intent)
                }
            } catch (e: Throwable) {
                NotificationLogger.log("startAppLauncherActivity failed: ${e.message}")
            }
        }
    }

    var notificationItem: TRNotificationItem? = null
    var imageView: ImageView? = null
    val lock = Object()
    var surveyLoaded = false
    /**
     * This is set to true as soon as the item has a non-blank image URL, before any image is
     * fetched.
     */
    var imageLoaded = false
    /**
     * This guards against handing the item to NotificationOpenHandler more than once per instance.
     */
    var notificationHandled = false
    var openedAtMillis: Long = 0
    var launchedApp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        imageView = ImageView(this)
        val rl = RelativeLayout(this)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        imageView?.layoutParams = params
        rl.addView(imageView)
        rl.setBackgroundColor(Color.TRANSPARENT)
        val rlParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Touches anywhere on the full-screen transparent layout go to TouchDismissListener.
        rl.setOnTouchListener(TouchDismissListener())
        setContentView(rl, rlParams)

        val extras = intent.extras
        if (extras != null) {
            val item = extras.getString("notificationItem")?.let {
                NotificationConfig.json.decodeFromString<TRNotificationItem?>(it)
            }
            notificationItem = item
            if (item != null) {
                NotificationConfig.logEvent(item, NotificationEvent.OPENED)

                val noImage = notificationItem?.imageUrl.isNullOrBlank()
                imageLoaded = !noImage
                // Without an image, the window does not dim what is behind it
                if (noImage) {
                    window.attributes = window.attributes.apply {
                        // ANDing with the inverted flag clears only the FLAG_DIM_BEHIND bit and
                        // keeps the other window flags.
                        flags = flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
                    }
                }

                // The data loader starts whatever the SDK state is, in parallel with the state
                // handling below.
                CoroutineScope(Dispatchers.IO).launch { NotificationDataLoader.handle(this@TRNotificationActivity) }

                val state = SdkCore.initState
                // This is the same readiness test the worker uses. Outside those two states the
                // item is not opened here, and only the state refresh and storage sync are
                // started.
                if (state.state != SdkState.initialized && state.state != SdkState.initializing) {
                    CoroutineScope(Dispatchers.IO).launch { ActivityStateRefresher.load(this@TRNotificationActivity) }
                    val storageCallback = StorageCompletionCallback(this)
                    CoroutineScope(Dispatchers.IO).launch {
                        StorageSyncTask.init(applicationContext, storageCallback)
                    }
                } else {
                    notificationItem?.let {
                        if (!notificationHandled) {
                            notificationHandled = true
                            CoroutineScope(Dispatchers.IO).launch { NotificationOpenHandler.handle(this@TRNotificationActivity, it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overriding without calling super keeps the back key from finishing the activity.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

    override fun onDestroy() {
        super.onDestroy()
        // These resets return the instance's flags and references to their defaults once the
        // activity is destroyed.
        launchedApp = false
        notificationHandled = false
        imageLoaded = false
        surveyLoaded = false
        openedAtMillis = 0L
        imageView = null
        notificationItem = null
    }
}
