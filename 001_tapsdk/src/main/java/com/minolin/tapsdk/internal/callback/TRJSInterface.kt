/*
 * Bridges a WebView page's JavaScript to the SDK. The page calls the @JavascriptInterface methods
 * with JSON strings, and each method decodes its string and does one of two things: it writes the
 * result into shared state (SdkGlobals, PlacementStore.placements, SdkToggles, shared preferences,
 * WorkManager), or it forwards the result to a publisher callback. Android runs these methods on a
 * WebView background thread, so publisher callbacks are posted to Dispatchers.Main in a new
 * coroutine, and their exceptions go to ErrorReporter. Callbacks sit in mutable fields that the
 * reset methods replace.
 */
package com.minolin.tapsdk.internal.callback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.models.TRNotification
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRNotificationOptions
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload

import b.SdkGlobals

import d.NotificationLogger
import d.NotificationSettings
import d.PermissionRequest
import d.cancelAllNotifications
import d.reportScheduledNotifications
import d.requestPostNotificationPermissions

import f.AbandonButtonEvent
import f.CloseButtonEvent
import f.CloseWebViewEvent
import f.EventLevel
import f.LogLevel
import f.ReviveStatus
import f.WebViewDimensionsEvent
import f.WebViewEvent

import g.PlacementStore
import g.SdkToggles
import g.samePlacement
import g.unavailablePlacementFilter

import h.ErrorReporter
import h.LogConfig
import h.ReviveTimer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

/**
 * Receives JavaScript calls for one WebView and holds the callbacks they reach. Most dispatches
 * read the callback field inside the launched coroutine, so a reset that lands before the
 * coroutine runs changes which callback is used.
 */
@InternalSerializationApi
internal class TRJSInterface(
    internal var rewardCallback: TRRewardCallback? = null,
    private var presentationCallback: (config: String) -> Unit,
    private var contentCallback: TRContentCallback?,
    private var webViewCallback: ((WebViewEvent) -> Unit)?,
    private var onInitializedCallback: (sdkInitPayload: TRInitPayload) -> Unit,
    private var onErrorCallback: TRErrorCallback?,
    internal var qqDataCallback: TRQQDataCallback?,
) {

//region events

    private val json = Json {
        // Unknown keys are skipped, so extra fields sent by the page do not make decoding fail for
        // the models decoded with this instance.
        ignoreUnknownKeys = true
    }

    /**
     * Calling this without an argument clears the reward callback, because the parameter defaults
     * to null.
     */
    internal fun resetRewardCallback(rewardCallback: TRRewardCallback? = null) {
        this.rewardCallback = rewardCallback
    }

    /**
     * Calling this without an argument clears the quick-question callback, like
     * resetRewardCallback.
     */
    internal fun resetQQDataCallback(qqDataCallback: TRQQDataCallback? = null) {
        this.qqDataCallback = qqDataCallback
    }

    /**
     * This listener is not among the constructor or resetCallbacks parameters, so it keeps its
     * value across resetCallbacks.
     */
    internal var surveysRefreshedListener: TRSurveysRefreshedListener? = null

    /**
     * Replaces all seven constructor callbacks at once. A nullable one that is left out is
     * cleared: rewardCallback defaults to null, and the others must be passed explicitly.
     */
    internal fun resetCallbacks(
        rewardCallback: TRRewardCallback? = null,
        presentationCallback: (config: String) -> Unit,
        contentCallback: TRContentCallback?,
        webViewCallback: ((WebViewEvent) -> Unit)?,
        onInitializedCallback: (sdkInitPayload: TRInitPayload) -> Unit,
        onErrorCallback: TRErrorCallback?,
        qqDataCallback: TRQQDataCallback?,
    ) {
        this.rewardCallback = rewardCallback
        this.presentationCallback = presentationCallback
        this.contentCallback = contentCallback
        this.webViewCallback = webViewCallback
        this.onInitializedCallback = onInitializedCallback
        this.onErrorCallback = onErrorCallback
        this.qqDataCallback = qqDataCallback
    }


    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        SdkGlobals.log()
        // The payload is decoded on the bridge thread, before the callback is posted.
        val payload = json.decodeFromString<TRInitPayload>(sdkInitPayload)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The publisher's handler runs on the main thread, and its exceptions are reported
                // instead of reaching the page.
                onInitializedCallback(payload)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.onAppInitialized",
                    "Publisher implementation failed: ",
                    ex
                )
            }
        }
        payload.logLevel?.let {
            // The absolute value of the sent level is used as an index into LogLevel's declaration
            // order, so -2 and 2 both select the third level. This runs on the bridge thread and
            // may finish before the posted callback does.
            val loggingIndex: Int = abs(it.toInt())
            val logLevel = LogLevel.values()[loggingIndex]
            LogConfig.level = logLevel
        }
    }

    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        SdkGlobals.log()
        // The message is ignored. Attributes are sent only when the init options carry
        // userAttributes, and clearPreviousAttributes falls back to false when the options or the
        // flag are missing.
        SdkGlobals.initOptions?.userAttributes?.let { attributes ->
            val userAttributes: JSONObject = JSONObject(attributes)
            // The JSON is placed inside a single-quoted JavaScript string literal, so each \ is
            // doubled and each ' becomes \' to keep it inside the literal. For example,
            // {"name":"O'Neil"} is sent as {"name":"O\'Neil"}.
            val sanitizedAttributes = userAttributes.toString().replace("\\", "\\\\").replace("'", "\\'")
            // The escaped attributes are passed to the page's sendUserAttributes function through
            // the controller, and nothing is sent when there is no controller.
            SdkGlobals.controller?.evaluateJavascript(
                "sendUserAttributes('$sanitizedAttributes', ${SdkGlobals.initOptions?.clearPreviousAttributes ?: false})"
            )
        }
    }

    @JavascriptInterface
    fun onSetSecurityUrlPaths(message: String) {
        try {
            val payload = json.decodeFromString<SecurityUrlPathsPayload?>(message)
            // A null payload, a null list or an empty list leaves the previously stored paths
            // unchanged. Only a non-empty list replaces them.
            if (!payload?.urlPaths.isNullOrEmpty()) {
                SdkGlobals.securityUrlPaths = payload?.urlPaths
            }
        } catch (ex: Throwable) {
            ErrorReporter.report("TRJSInterface.onSetSecurityUrlPaths", "failed. message: $message", ex)
        }
    }

    @JavascriptInterface
    fun onStoreSecurityHash(message: String) {
        // Nothing is stored when the message decodes to null, the hash has no placementTag, or
        // securityHashes is null. Otherwise the hash is stored under its tag.
        val hash = json.decodeFromString<SecurityHash?>(message)
        hash?.placementTag?.also { placementTag ->
            SdkGlobals.securityHashes?.put(placementTag, hash)
        }
    }

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        SdkGlobals.log()

        try {
            // Placements are decoded with PlacementStore's own Json configuration rather than this
            // class's instance.
            val placement = PlacementStore.json.decodeFromString<TRPlacement>(placementString)
            // Entries that samePlacement matches are removed before the add, so a placement sent
            // again replaces its earlier entry instead of adding a second one.
            PlacementStore.placements.removeAll { it.samePlacement(placement) }
            PlacementStore.placements.add(placement)
        } catch (ex: Throwable) {
            // A decode or store failure is only logged as an SDK event. The page gets no error
            // back.
            captureSdkErrorEvent("onPlacementReady failed. placement = $placementString  error = ${ex.message}")
        }
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        SdkGlobals.log()
        try {
            // Both branches work on the shared PlacementStore.placements list.
            val placement = PlacementStore.json.decodeFromString<TRPlacement>(placementString)
            if (placement.error != null) {
                // The placement carries an 'error' value, so it replaces the stored one.
                PlacementStore.placements.removeAll { it.samePlacement(placement) }
                PlacementStore.placements.add(placement)
            } else {
                // The placement is no longer available, so it is removed.
                PlacementStore.placements.removeAll { it.unavailablePlacementFilter(placement) }
            }
        } catch (ex: Throwable) {
            captureSdkErrorEvent("onPlacementUnavailable failed. placement = $placementString  error = ${ex.message}")
        }
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        SdkGlobals.log()

        // The top-level object must hold a "rewards" array. Each element is turned back into a
        // JSON string and decoded on its own with this class's lenient instance.
        val rewardPayload = Json.parseToJsonElement(rewardsJson).jsonObject["rewards"] as JsonArray
        val rewards = arrayListOf<TRReward>()
        for (index in rewardPayload.indices) {
            val rewardString = rewardPayload[index].toString()
            rewards.add(json.decodeFromString<TRReward>(rewardString))
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // All rewards from one message are delivered in one call, in the order the array
                // lists them. Nothing is delivered when no reward callback is set.
                rewardCallback?.onMinoLinDidReceiveRewards(rewards)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.onMinoLinDidReceiveRewards",
                    "Publisher implementation failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        val obj = org.json.JSONObject(dataJson)
        // A missing "type" reads as an empty string, so such messages and any type other than
        // quick_questions are ignored.
        val type: String = obj.optString("type", "")
        if (type == "quick_questions") {
            if (obj.has("payload")) {
                // The whole message, not only its payload field, is decoded into QuickQuestion,
                // and only its payload is forwarded.
                val quickQuestion = json.decodeFromString<QuickQuestion>(dataJson)
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        qqDataCallback?.onQuickQuestionDataReceived(quickQuestion.payload)
                    } catch (ex: Throwable) {
                        ErrorReporter.report(
                            "TRJSInterface.onMinoLinDataReceived",
                            "Publisher implementation failed: ",
                            ex
                        )
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The configuration string is forwarded exactly as received. This class does not
                // parse it.
                presentationCallback(configurationJson)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.presentContentWithConfiguration",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A placement without a tag is reported with an empty string, so the callback
                // always receives a non-null tag.
                val tag = placement.tag ?: ""
                contentCallback?.onMinoLinContentShown(tag)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.onMinoLinContentShownForPlacement",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // As with content shown, a missing tag becomes an empty string.
                val tag = placement.tag ?: ""
                contentCallback?.onMinoLinContentDismissed(tag)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.onMinoLinContentDismissedForPlacement",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        val trError = json.decodeFromString<TRError>(error)
        SdkGlobals.controller?.run {
            // When a revive timer is running, an error ends the attempt. The timer is restarted,
            // the flag is cleared so later errors skip this block, the status is set to
            // initialization_failed, and a revive_failure event is reported. This happens on the
            // bridge thread, before the publisher callback is posted.
            if (reviveTimerActive) {
                ReviveTimer.instance.restartTimer("restartTimer")
                reviveTimerActive = false
                reviveState.status = ReviveStatus.initialization_failed
                ErrorReporter.report(
                    "TRJSInterface.onMinoLinDidError",
                    trError.toString(),
                    categoryName = "orca_revive",
                    eventName = "revive_failure"
                )
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The publisher receives the decoded error whether or not the revive branch ran.
                onErrorCallback?.onMinoLinDidError(trError)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.onMinoLinDidError",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message text is ignored. Only the fixed AbandonButtonEvent reaches the
                // WebView callback.
                webViewCallback?.invoke(AbandonButtonEvent)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.showAbandonButton",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message text is ignored, as in showAbandonButton.
                webViewCallback?.invoke(CloseButtonEvent)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.showCloseButton",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun onSetSdkToggles(message: String) {
        SdkGlobals.log()
        try {
            // The local name json hides the class's field. The list is decoded with SdkToggles'
            // own configuration, so a decode failure applies no toggles.
            val json = SdkToggles.json.decodeFromString<List<TRSdkFeatureToggle>>(message)
            // Toggles are applied in list order. If applying one throws, the toggles already
            // applied stay in effect and the rest are skipped.
            json.forEach { toggle ->
                SdkToggles.applyToggle(toggle)
            }
        } catch (ex: Throwable) {
            captureSdkErrorEvent("onSetSdkToggles failed. message = $message  error = ${ex.message}")
        }
    }

    private fun saveNotificationOptions(
        context: Context,
        options: TRNotificationOptions,
        completedCallback: () -> Unit,
    ) {
        // The preferences are written on the IO dispatcher, because commit writes to disk
        // synchronously before it returns.
        CoroutineScope(Dispatchers.IO).launch {
            context.getSharedPreferences(
                "com.minolin.tapsdk.internal.tap_research_preferences",
                Context.MODE_PRIVATE
            ).edit()
                .putBoolean("notification_can_prompt", options.canPrompt)
                .putLong("notification_reprompt_interval_millis", options.repromptIntervalSeconds * 1000L)
                .commit()
            // The callback runs on the main thread once the options are stored.
            withContext(Dispatchers.Main) {
                completedCallback()
            }
        }
    }

    /**
     * Logs the failure as an SDK event tagged with this class's simple name. The message is
     * dropped when no controller is set.
     */
    private fun captureSdkErrorEvent(message: String) {
        SdkGlobals.controller?.logEvent(
            SdkEventDetail(message, TRJSInterface::class.java.simpleName),
            EventLevel.LOG,
            false
        )
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The message text is ignored, and only CloseWebViewEvent is sent.
                webViewCallback?.invoke(CloseWebViewEvent)
            } catch (ex: Throwable) {
                ErrorReporter.report(
                    "TRJSInterface.closeWebView",
                    "callback failed: ",
                    ex
                )
            }
        }
    }

    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        val dialogDim = try {
            json.decodeFromString<DialogDimensions>(dimensions)
        } catch (e: SerializationException) {
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] JavaScriptInterface", "Failed to parse dimensions: $e")
            }
            null
        }

        dialogDim?.let { dim ->
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Only the height is forwarded to the WebView callback, even though
                    // DialogDimensions is decoded in full.
                    webViewCallback?.invoke(WebViewDimensionsEvent(dim.height))
                } catch (ex: Throwable) {
                    ErrorReporter.report(
                        "TRJSInterface.updateWebViewDimensions",
                        "callback failed: ",
                        ex
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun onSurveysRefreshedForPlacement(message: String) {
        val refreshInfo = json.decodeFromString<TRSurveyRefreshPayload?>(message)
        val placementTag = refreshInfo?.placementTag
        // The listener is copied to a local before the coroutine starts, so a later change to
        // surveysRefreshedListener does not affect this dispatch.
        val listener = surveysRefreshedListener
        // Nothing is posted unless the payload, its placement tag and a listener are all present.
        if (refreshInfo != null && placementTag != null && listener != null) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    listener.onSurveysRefreshedForPlacement(placementTag)
                } catch (ex: Throwable) {
                    ErrorReporter.report(
                        "TRJSInterface.onSurveysRefreshedForPlacement",
                        "callback failed ($placementTag): ",
                        ex
                    )
                }
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    @JavascriptInterface
    fun onScheduleNotifications(message: String) {
        val trNotification = json.decodeFromString<TRNotification?>(message)
        val context = SdkGlobals.appContext
        // The whole message is skipped when it decodes to null or no application context is set.
        if (trNotification != null && context != null) {
            if (trNotification.cancelAll) {
                // The cancellation runs in its own IO coroutine, so this method goes on to enqueue
                // new items without waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    context.cancelAllNotifications()
                }
            }

            if (!trNotification.notificationItems.isNullOrEmpty()) {
                for (item in trNotification.notificationItems) {
                    // A missing date schedules right away, an unparsable one is rejected.
                    val timeUntil = item.scheduledDate?.let { scheduledDate ->
                        try {
                            // Dates must look like 2024-05-01T12:00:00.000Z and are read as UTC. A
                            // date 90 seconds ahead gives a delay of 90000 ms, and a past date
                            // gives 0 so the work runs at once.
                            val dateFormat =
                                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }
                            val parseDate = dateFormat.parse(scheduledDate)
                            val currentDate = Date()
                            if (parseDate?.after(currentDate) == true) {
                                parseDate.time - currentDate.time
                            } else {
                                0L
                            }
                        } catch (e: Exception) {
                            -1L
                        }
                    } ?: 0L

                    // Only a negative value comes from a parse failure, so that item is reported
                    // and the loop goes on with the remaining items.
                    if (timeUntil < 0) {
                        ErrorReporter.report("Notification.processNotification", "invalid scheduledDate: $item")
                        continue
                    }

                    // After its delay, the work waits until the battery is not low and a network
                    // connection is available.
                    val constraints = Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    // Schedule the Notification send.
                    val trNotificationWorker = OneTimeWorkRequestBuilder<NotificationWorker>()
                        .setConstraints(constraints)
                        .addTag("com.minolin.tapsdk.TR_Notification")
                        .addTag(
                            NotificationSettings.json.encodeToString(
                                TRNotificationItem.serializer(),
                                item
                            )
                        )
                        .setInitialDelay(timeUntil, TimeUnit.MILLISECONDS)
                        .build()

                    // Each item becomes its own one-time request, so one message can schedule
                    // several notifications.
                    WorkManager.getInstance(context).enqueue(trNotificationWorker)
                }
            } else {
                NotificationLogger.log("processNotification empty notification items")
            }

            // The options are saved first. The permission check runs in the completion callback,
            // on the main thread.
            trNotification.options?.run {
                saveNotificationOptions(context, this) {
                    val activity = SdkGlobals.activityHolder.currentActivity?.get()
                    // The prompt is skipped when there is no current activity or it has been
                    // destroyed.
                    if (activity != null && !activity.isDestroyed) {
                        // Ask for permission if it hasn't been granted
                        try {
                            NotificationManagerCompat.from(activity)
                            val checkSelfPermission = ActivityCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.POST_NOTIFICATIONS
                            )

                            val postNotificationsDenied =
                                checkSelfPermission != PackageManager.PERMISSION_GRANTED
                            // The runtime request is made only on Android 13 (TIRAMISU) and later,
                            // and only when POST_NOTIFICATIONS is not granted.
                            if (postNotificationsDenied && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                val permissionRequest = PermissionRequest(activity)
                                CoroutineScope(Dispatchers.IO).launch {
                                    activity.requestPostNotificationPermissions(permissionRequest)
                                }
                            }
                        } catch (ex: Throwable) {
                            // Any failure while checking or requesting is only written to the
                            // notification log.
                            NotificationLogger.log("requestPostNotificationPermissions $ex")
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun onReportScheduledNotifications() {
        // Nothing happens when no application context is set. Otherwise the report runs on the IO
        // dispatcher with the context as its receiver.
        SdkGlobals.appContext?.run {
            CoroutineScope(Dispatchers.IO).launch {
                reportScheduledNotifications()
            }
        }
    }

    @JavascriptInterface
    fun onGrantBoostResponse(responseJson: String) {
        // The response is decoded on the bridge thread, and its listener is looked up on the
        // controller only when the coroutine runs.
        val response = json.decodeFromString<TRGrantBoostResponse>(responseJson)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                SdkGlobals.controller?.grantBoostListener?.onGrantBoostResponse(response)
            } catch (ex: Throwable) {
                ErrorReporter.report("TRJSInterface.onGrantBoostResponse", "publisher implementation failed: ", ex)
            }
        }
    }
}
