/*
 * Receives calls from JavaScript running in the SDK's WebView and turns each JSON string it gets
 * into a native effect. Each @JavascriptInterface method decodes its argument and then either
 * writes the result into shared state held by SdkCore, PlacementStorage or FeatureFlags, schedules
 * WorkManager jobs, or launches a coroutine on the main dispatcher to hand the decoded model to a
 * callback. WebView invokes these methods on its own background thread, which is why every host
 * callback is moved to Dispatchers.Main. Many entry points call SdkCore.notifyWebViewReady first,
 * so any of them can mark the page as live.
 */
package com.minolin.tapsdk.internal.callback

import android.util.Log
import android.webkit.JavascriptInterface
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.SecurityHash
import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.models.TRNotification
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggleSerializer
import com.minolin.tapsdk.internal.notifications.NotificationConfig
import com.minolin.tapsdk.internal.notifications.NotificationLogger
import com.minolin.tapsdk.internal.notifications.NotificationWorker
import com.minolin.tapsdk.internal.notifications.OfferNotificationCanceller
import com.minolin.tapsdk.internal.notifications.ReportScheduledNotificationsTask
import com.minolin.tapsdk.internal.state.DeliveryMode
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.FeatureFlags
import com.minolin.tapsdk.internal.storage.PlacementMatcher
import com.minolin.tapsdk.internal.storage.PlacementStorage
import com.minolin.tapsdk.internal.storage.UnavailablePlacementFilter
import com.minolin.tapsdk.internal.utils.EventTracker
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.internal.webview.ContentEventListener
import com.minolin.tapsdk.internal.webview.OnInitPayloadHandler
import com.minolin.tapsdk.internal.webview.StateCallback
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * The callbacks are vars, and each launched coroutine reads its field when it runs rather than
 * when it is launched, so a reassignment made before the coroutine starts is the one that gets
 * notified.
 */
internal class JavaScriptBridge(
    var rewardCallback: TRRewardCallback?,
    var presentationCallback: (Boolean) -> Unit,
    var webViewLoader: ContentEventListener?,
    var webViewNavigator: StateCallback?,
    var onInitializedCallback: OnInitPayloadHandler,
    var errorCallback: TRErrorCallback?,
    var qqDataCallback: TRQQDataCallback?,
) {
    /**
     * Most decoding in this class goes through this configured instance. Placements and toggles
     * instead use PlacementStorage.json and FeatureFlags.json, so those payloads follow their
     * storage's format.
     */
    val json = Json(builderAction = JsonConfigurator.configurator)

    /**
     * This listener is assigned after construction; surveys-refresh messages that arrive while it
     * is null are dropped.
     */
    var surveysRefreshedListener: TRSurveysRefreshedListener? = null

    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        LogConfig.d("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")
        SdkCore.notifyWebViewReady()
        // There is no try here, so a malformed payload throws out of the bridge method, and
        // neither the init callback nor the log level is applied.
        val payload: TRInitPayload? = json.decodeFromString<TRInitPayload>(sdkInitPayload)
        payload?.let {
            CoroutineScope(Dispatchers.Main).launch { onInitializedCallback.setInitPayloadAndRun(it) }
            it.logLevel?.let { level ->
                val index = abs(level.toInt())
                LogConfig.logLevel = LogLevel.values()[index]
            }
        }
    }

    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        LogConfig.d("JavaScriptInterface", "onReadyToInitialize: $message")
        SdkCore.notifyWebViewReady()

        // Nothing is sent when init options or their user attributes are absent. JSONObject turns
        // the attributes into JSON text before escaping.
        SdkCore.initOptions?.userAttributes?.let { userAttributes ->
            val json = JSONObject(userAttributes).toString()
            // The JSON is embedded in a single-quoted JS string literal. An unescaped apostrophe
            // in an attribute value would end that literal early, and an unescaped backslash would
            // be consumed by it.
            val escaped = json.replace("\\", "\\\\").replace("'", "\\'")

            LogConfig.d("TRLog", "Sending user attributes: $json")
            // The second argument becomes a JS boolean literal and falls back to false when the
            // options or the flag are missing. For example, a name of O'Neil is sent as
            // sendUserAttributes('{"name":"O\'Neil"}', false).
            SdkCore.webView?.evaluateScript(
                "sendUserAttributes('$escaped', ${
                    SdkCore.initOptions?.clearPreviousAttributes ?: false
                })",
            )
        }
    }

    @JavascriptInterface
    fun onSetSecurityUrlPaths(message: String) {
        LogConfig.d("JavaScriptInterface", "onSetSecurityUrlPaths: $message")
        try {
            // Decoding to a nullable type lets a literal null message produce null instead of
            // throwing. Any other decoding error is caught below, so bad input leaves
            // SdkCore.securityUrlPaths as it was.
            val payload = json.decodeFromString<SecurityUrlPathsPayload?>(message)
            LogConfig.d("JavaScriptInterface", "Url payload decoded: $payload")
            payload?.let {
                payload.urlPaths?.let { urlPaths ->
                    if (urlPaths.isNotEmpty()) {
                        SdkCore.securityUrlPaths = urlPaths
                    }
                }
            }
        } catch (t: Throwable) {
            Logger.log(
                "TRJSInterface.onSetSecurityUrlPaths",
                "failed. message: $message",
                t,
            )
        }
    }

    @JavascriptInterface
    fun onStoreSecurityHash(message: String) {
        LogConfig.d("JavaScriptInterface", "onStoreSecurityHash: $message")
        // The hash is stored under its placement tag and replaces any earlier hash for the same
        // tag. It is skipped when the hash, the tag or SdkCore's map is null. A malformed message
        // throws, because no try surrounds the decode.
        val securityHash = json.decodeFromString<SecurityHash?>(message)
        val placementTag = securityHash?.placementTag
        val securityHashes = SdkCore.securityHashes
        if (securityHash != null && placementTag != null && securityHashes != null) {
            securityHashes[placementTag] = securityHash
        }
    }

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        LogConfig.d("JavaScriptInterface", "onPlacementReady: $placementString")
        SdkCore.notifyWebViewReady()
        // The shared list is mutated in place; no copy is taken.
        val placements = PlacementStorage.placements
        try {
            // Removing every match before adding means the list holds one entry per placement, as
            // far as PlacementMatcher judges a match.
            val placement: TRPlacement = PlacementStorage.json.decodeFromString(placementString)
            placements.removeAll(PlacementMatcher(placement)) // remove matching placement
            placements.add(placement) // add placement
        } catch (e: Throwable) {
            val detail = SdkEventDetail(
                "onPlacementReady failed. placement = $placementString  error = ${e.message}",
                "TRJSInterface",
            )
            // Failures go back to the page as a LOG event instead of reaching the caller, and the
            // list is left unchanged if decoding failed.
            SdkCore.webView?.dispatchEvent(detail, DeliveryMode.LOG, false)
        }
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        LogConfig.d("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        SdkCore.notifyWebViewReady()
        val placements = PlacementStorage.placements

        try {
            // The error field selects the branch: without an error the placement is removed, and
            // with one the cached copy is replaced.
            val placement: TRPlacement = PlacementStorage.json.decodeFromString(placementString)
            if (placement.error == null) {
                // If there's no error in the payload, we understand we need to mark this placement as unavailable.
                placements.removeAll(UnavailablePlacementFilter(placement))
            } else {
                // If there's an error, we understand that we need to update it in our cache
                placements.removeAll(PlacementMatcher(placement))
                placements.add(placement)
            }
        } catch (e: Throwable) {
            val detail = SdkEventDetail(
                "onPlacementUnavailable failed. placement = $placementString  error = ${e.message}",
                "TRJSInterface",
            )
            SdkCore.webView?.dispatchEvent(detail, DeliveryMode.LOG, false)
        }
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        LogConfig.d("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")
        SdkCore.notifyWebViewReady()

        // The default Json only splits the envelope. Each array element is serialized back to text
        // and decoded with the configured instance, so TRReward parsing follows the same rules as
        // elsewhere. A missing or non-array rewards value makes the cast throw, and nothing is
        // delivered.
        val parsedJson: Map<String, JsonElement> = Json.parseToJsonElement(rewardsJson).jsonObject
        val rewardsList = parsedJson["rewards"] as JsonArray
        val listOfTRReward = mutableListOf<TRReward>()
        for (i in 0 until rewardsList.size) {
            val message = rewardsList[i].toString()
            val reward = json.decodeFromString<TRReward>(message)
            listOfTRReward.add(reward)
        }

        // All rewards reach the callback together in one list on the main thread; an empty array
        // yields an empty list.
        CoroutineScope(Dispatchers.Main).launch { NotifyRewardsReceived(rewardCallback, listOfTRReward) }
    }

    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        LogConfig.d("JavaScriptInterface", "onMinoLinDataReceived: $dataJson")
        val jsonObj = JSONObject(dataJson)
        // Messages of any other type, or without a payload key, are ignored.
        val type = jsonObj.optString("type", "")

        if (type == "quick_questions" && jsonObj.has("payload")) {
            // The whole message is decoded, not only its payload, so QuickQuestion's serializer
            // sees the type field as well.
            val qq: QuickQuestion = json.decodeFromString(QuickQuestion.serializer(), dataJson)
            CoroutineScope(Dispatchers.Main).launch { NotifyQuickQuestionReceived(qqDataCallback, qq) }
        }
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        LogConfig.d("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        // The configuration stays a raw string here; parsing it is left to the presentation
        // callback.
        CoroutineScope(Dispatchers.Main).launch { NotifyPresentContent(presentationCallback, configurationJson) }
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        LogConfig.d("JavaScriptInterface", "onMinoLinContentShownForPlacement: $placementJson")
        // Decoding happens on the bridge thread, so a malformed placement throws there and the
        // callback is never scheduled.
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        CoroutineScope(Dispatchers.Main).launch { NotifyContentShownForPlacement(rewardCallback, placement) }
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        LogConfig.d("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: $placementJson")
        val placement = json.decodeFromString<TRPlacement>(placementJson)
        CoroutineScope(Dispatchers.Main).launch { NotifyContentDismissedForPlacement(rewardCallback, placement) }
    }

    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        // The error is decoded before logging, so the log line shows the parsed model rather than
        // the raw text.
        val tapError = json.decodeFromString<TRError>(error)
        LogConfig.d("JavaScriptInterface", "onMinoLinDidError: $tapError")
        SdkCore.webView?.let {
            // An error during a revive attempt ends that attempt. Clearing the flag means a later
            // error does not log a second revive failure, and the state moves to
            // initialization_failed.
            if (it.reviveTimerRunning) {
                EventTracker.track("restartTimer")
                it.reviveTimerRunning = false
                it.stateHolder.state = SdkState.initialization_failed
                Logger.log(
                    "TRJSInterface.onMinoLinDidError",
                    "$tapError",
                    eventType = "orca_revive",
                    eventName = "revive_failure",
                )
            }
        }
        // The host error callback fires whether or not a revive was in progress.
        CoroutineScope(Dispatchers.Main).launch { NotifyMinoLinError(errorCallback, tapError) }
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        LogConfig.d("JavaScriptInterface", "showAbandonButton")
        // The message argument is not read; only the call itself matters.
        CoroutineScope(Dispatchers.Main).launch { NotifyShowAbandonButton(webViewLoader) }
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        LogConfig.d("JavaScriptInterface", "showCloseButton")
        CoroutineScope(Dispatchers.Main).launch { NotifyShowCloseButton(webViewLoader) }
    }

    @JavascriptInterface
    fun onSetSdkToggles(message: String) {
        // The page is marked ready before parsing, so even a rejected toggle payload counts as a
        // sign of life.
        SdkCore.notifyWebViewReady()

        LogConfig.d("JavaScriptInterface", "onSetSdkToggles $message")
        try {
            // The whole list is decoded before any toggle is set, so one malformed entry means
            // none of them are applied.
            val toggles: List<TRSdkFeatureToggle> =
                FeatureFlags.json.decodeFromString(ListSerializer(TRSdkFeatureToggleSerializer), message)
            toggles.forEach {
                FeatureFlags.setToggle(it)
            }
        } catch (e: Throwable) {
            val detail = SdkEventDetail(
                "onSetSdkToggles failed. message = $message  error = ${e.message}",
                "TRJSInterface",
            )
            SdkCore.webView?.dispatchEvent(detail, DeliveryMode.LOG, false)
        }
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        LogConfig.d("JavaScriptInterface", "closeWebView")
        CoroutineScope(Dispatchers.Main).launch { CloseWebViewLambda(webViewNavigator) }
    }

    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        LogConfig.d("JavaScriptInterface", "updateWebViewDimensions: $dimensions")
        try {
            // Only SerializationException is caught, and it is printed only at DEBUG level,
            // through android.util.Log directly; other exceptions propagate.
            val dialogDimensions: DialogDimensions? = json.decodeFromString<DialogDimensions>(dimensions)
            dialogDimensions?.let {
                CoroutineScope(Dispatchers.Main).launch { NotifyWebViewDimensions(webViewLoader, it) }
            }
        } catch (e: SerializationException) {
            if (LogConfig.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] JavaScriptInterface", "Failed to parse dimensions: $e")
            }
        }
    }

    @JavascriptInterface
    fun onSurveysRefreshedForPlacement(message: String) {
        LogConfig.d("JavaScriptInterface", "onSurveysRefreshedForPlacement: $message")
        val refreshPayload =
            json.decodeFromString<TRSurveyRefreshPayload?>(message)
        val placementTag = refreshPayload?.placementTag
        // Copying the field into a local means the null check and the coroutine use the same
        // listener even if the field is reassigned meanwhile.
        val listener = surveysRefreshedListener
        if (refreshPayload != null && placementTag != null && listener != null) {
            CoroutineScope(Dispatchers.Main).launch {
                SurveysRefreshedLambda(
                    listener,
                    placementTag,
                )
            }
        }
    }

    // region notifications

    @JavascriptInterface
    fun onScheduleNotifications(message: String) {
        LogConfig.d("JavaScriptInterface", "onScheduleNotifications: $message")
        val notification = json.decodeFromString<TRNotification?>(message)
        val context = SdkCore.appContext

        // Nothing happens without a decoded notification and an application context.
        if (notification != null && context != null) {
            if (notification.cancelAll) {
                CoroutineScope(Dispatchers.IO).launch {
                    OfferNotificationCanceller(context)
                }
            }
            val notificationItems = notification.notificationItems
            if (!notificationItems.isNullOrEmpty()) {
                for (item in notificationItems) {
                    // Delay until the scheduled UTC time; -1 marks an unparsable date
                    val scheduledDate = item.scheduledDate
                    // A date in the future gives the remaining milliseconds, so one two hours
                    // ahead gives 7,200,000. A past or missing date gives 0, so the work runs as
                    // soon as its constraints allow.
                    val delay = if (scheduledDate != null) {
                        try {
                            // The pattern needs three-digit milliseconds and a quoted literal Z.
                            // The zone therefore comes from the UTC setting on the next line, not
                            // from the string; without it the time would be read in the device
                            // zone.
                            val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            val date = format.parse(scheduledDate)
                            val now = Date()
                            if (date != null && date.after(now)) date.time - now.time else 0L
                        } catch (e: Exception) {
                            -1L
                        }
                    } else {
                        0L
                    }

                    if (delay < 0) {
                        Logger.log("Notification.processNotification", "invalid scheduledDate: $item")
                        continue
                    }

                    // The work waits for a connected network and a battery that is not low, so it
                    // can run later than the computed delay.
                    val constraints = Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    // The fixed tag groups every SDK notification job, and the item itself travels
                    // as a second tag, encoded with NotificationConfig.json.
                    val request = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                        .setConstraints(constraints)
                        .addTag("com.minolin.tapsdk.TR_Notification")
                        .addTag(NotificationConfig.json.encodeToString(TRNotificationItem.serializer(), item))
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .build()
                    // Each item becomes its own one-time request through plain enqueue, so sending
                    // the same item twice schedules it twice.
                    WorkManager.getInstance(context).enqueue(request)
                }
            } else {
                NotificationLogger.log("processNotification empty notification items")
            }
            // Options are saved whether or not any items were scheduled.
            notification.options?.let {
                CoroutineScope(
                    Dispatchers.IO,
                ).launch {
                    SaveNotificationPrompt(
                        context,
                        it,
                        RequestNotificationPermissionLambda.getInstance(),
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun onReportScheduledNotifications() {
        // The report is skipped when no application context is set.
        val context = SdkCore.appContext

        if (context != null) {
            CoroutineScope(Dispatchers.IO).launch {
                ReportScheduledNotificationsTask(context)
            }
        }
    }

    @JavascriptInterface
    fun onGrantBoostResponse(responseJson: String) {
        // A malformed response throws here on the bridge thread; only a decoded response reaches
        // GrantBoostResponseLambda on the main thread.
        val boostResponse =
            json.decodeFromString<TRGrantBoostResponse>(responseJson)
        CoroutineScope(Dispatchers.Main).launch {
            GrantBoostResponseLambda(boostResponse)
        }
    }

    // endregion
}
