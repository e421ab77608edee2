/*
 * Bridges calls from JavaScript running in a WebView into the SDK. Each @JavascriptInterface
 * method takes a JSON string, decodes it with kotlinx.serialization or org.json, and either
 * updates shared SDK state (MinoLin, PlacementStorage, SdkFeatureToggleStorage) or forwards the
 * result to a publisher callback. Android calls bridge methods on a WebView background thread, so
 * callback calls are launched in a new coroutine on Dispatchers.Main, and any exception they throw
 * is posted to RemoteEventLogger instead of reaching the JavaScript side. Many entry points first
 * call MinoLin.onOrcaCanRespond(). The callback fields are mutable, so the reset methods can
 * rebind them on the same instance.
 */
package com.minolin.tapsdk.callback

import android.webkit.JavascriptInterface

import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.SecurityHash
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurveyRefreshPayload
import com.minolin.tapsdk.models.configuration.DialogDimensions
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.storage.SdkFeatureToggleStorage
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import com.minolin.tapsdk.utils.TimerUtil

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

import org.json.JSONObject

/**
 * Holds the publisher-facing callbacks that the bridge methods read at the moment each message
 * arrives; a null callback means that kind of message is decoded and then dropped.
 */
@InternalSerializationApi
internal class TRJSInterface(
    internal var rewardCallback: TRRewardCallback? = null,
    private var presentationCallback: (String) -> Unit,
    private var contentCallback: TRContentCallback?,
    private var webViewCallback: ((TRWebViewState) -> Unit)?,
    private var onInitializedCallback: (TRInitPayload) -> Unit,
    private var onErrorCallback: TRErrorCallback?,
    internal var qqDataCallback: TRQQDataCallback?
) {

//  ---------------------------- Reports SDK errors through the orchestrator ----------------------------
    private fun captureSdkErrorEvent(message: String) {
        // If MinoLin.orchestrator is null, the event is discarded without any other logging.
        MinoLin.orchestrator?.captureSdkEvent(
            SdkEventDetail(message, "TRJSInterface"),
            EventType.LOG,
            LogLevel.ERROR,
            false
        )
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        LogUtils.internal("JavaScriptInterface", "closeWebView")
        // The message argument is ignored; only the CloseWebView state is sent, on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(TRWebViewState.CloseWebView)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.closeWebView", "callback failed: ", t)
            }
        }
    }


//  ---------------------------- Callback Registering and Deregistering ----------------------------

    internal fun resetRewardCallback(rewardCallback: TRRewardCallback? = null) {
        // Calling it with no argument clears the reward callback, so later reward messages reach
        // no one.
        this.rewardCallback = rewardCallback
    }

    internal fun resetQQDataCallback(qqDataCallback: TRQQDataCallback? = null) {
        this.qqDataCallback = qqDataCallback
    }

    /**
     * Replaces all seven constructor callbacks in one call. rewardCallback defaults to null, so
     * leaving it out clears it. surveysRefreshedListener is not touched here.
     */
    internal fun resetCallbacks(
        rewardCallback: TRRewardCallback? = null,
        presentationCallback: (String) -> Unit,
        contentCallback: TRContentCallback?,
        webViewCallback: ((TRWebViewState) -> Unit)?,
        onInitializedCallback: (TRInitPayload) -> Unit,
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

//  ---------------------------- App Initialization ----------------------------

    private val json: Json = Json { ignoreUnknownKeys = true }

    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        LogUtils.internal("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")

        // Called before decoding, so MinoLin is signalled even if the payload fails to parse.
        MinoLin.onOrcaCanRespond()

        // The decode is outside any try, so malformed JSON throws out of this method before the
        // callback is queued or the log level changes.
        json.decodeFromString(TRInitPayload.serializer(), sdkInitPayload)?.let { payload ->

            CoroutineScope(Dispatchers.Main).launch {
                try {
                    this@TRJSInterface.onInitializedCallback(payload)
                } catch (t: Throwable) {
                    RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onAppInitialized", "Publisher implementation failed: ", t)
                }
            }
            // Apply the log level sent with the payload
            payload.logLevel?.let {
                // The absolute value picks a LogLevel by ordinal, so a value of -2 or 2 both
                // select the third constant. The absolute value must be below the number of
                // LogLevel constants. This runs on the bridge thread while the initialized
                // callback is only queued.
                LogUtils.currentLogLevel = LogLevel.values()[abs(it.toInt())]
            }
        }
    }

    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        LogUtils.internal("JavaScriptInterface", "onReadyToInitialize: $message")
        MinoLin.onOrcaCanRespond()

        // The message is only logged; its content does not affect the manual initialization.
        MinoLin.runManualInitialization()
    }

    @JavascriptInterface
    fun onSetSecurityUrlPaths(message: String) {
        LogUtils.internal("JavaScriptInterface", "onSetSecurityUrlPaths: $message")
        try {
            // The nullable serializer lets a JSON null decode to a null payload. Both that case
            // and an empty list leave the existing securityUrlPaths in place. Any decode error is
            // caught and posted remotely with the raw message.
            val payload: SecurityUrlPathsPayload? = json.decodeFromString(SecurityUrlPathsPayload.serializer().nullable, message)
            LogUtils.internal("JavaScriptInterface", "Url payload decoded: $payload")
            payload?.urlPaths?.let {
                if (it.isNotEmpty()) {
                    MinoLin.securityUrlPaths = it
                }
            }
        } catch (t: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onSetSecurityUrlPaths", "failed. message: $message", t)
        }
    }

    @JavascriptInterface
    fun onStoreSecurityHash(message: String) {

        LogUtils.internal("JavaScriptInterface", "onStoreSecurityHash: $message")

        // Store the hash under its placement tag
        json.decodeFromString(SecurityHash.serializer().nullable, message)?.let { securityHash ->
            securityHash.placementTag?.let { tag ->
                MinoLin.securityHashes?.let {

                    it[tag] = securityHash
                }
            }
        }
    }

//  ---------------------------- Placements ----------------------------

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        LogUtils.internal("JavaScriptInterface", "onPlacementReady: $placementString")
        MinoLin.onOrcaCanRespond()

        PlacementStorage.apply {
            try {
                // Decoding and storing share one try, so a bad string stores nothing and reports
                // the raw placement text through captureSdkErrorEvent.
                add(decode(placementString))
            } catch (t: Throwable) {
                captureSdkErrorEvent("onPlacementReady failed. placement = $placementString  error = ${t.message}")
            }
        }
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        LogUtils.internal("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        MinoLin.onOrcaCanRespond()
        // Placements without an error are removed from storage,
        // placements carrying an error are kept

        PlacementStorage.apply {
            try {
                // The decoded placement's error field decides the storage action: with no error it
                // is removed from PlacementStorage, and with an error it is passed to add.
                decode(placementString).apply {
                    if(error == null) {
                        remove(this)
                    } else {
                        add(this)
                    }
                }
            } catch (t: Throwable) {
                captureSdkErrorEvent("onPlacementUnavailable failed. placement = $placementString  error = ${t.message}")
            }
        }
    }


//  ---------------------------- Rewards ----------------------------

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        LogUtils.internal("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")

        MinoLin.onOrcaCanRespond()
        // The plain Json parser reads the envelope, and the lenient json instance
        // (ignoreUnknownKeys) decodes each reward. If the "rewards" key is missing, the cast
        // throws and no callback is made.
        val jsonObject = Json.parseToJsonElement(rewardsJson).jsonObject
        val jsonArray = jsonObject["rewards"] as JsonArray
        val rewards: MutableList<TRReward> = mutableListOf()
        // Each element is turned back into text and decoded on its own. For example,
        // {"rewards":[{...},{...}]} gives a list of two TRReward objects, and the whole list is
        // built before the callback is queued.
        for (i in 0 until jsonArray.size) {
            rewards.add(json.decodeFromString(TRReward.serializer(), jsonArray[i].toString()))
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                rewardCallback?.onMinoLinDidReceiveRewards(rewards)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onMinoLinDidReceiveRewards", "Publisher implementation failed: ", t)
            }
        }
    }


//  ---------------------------- TR Data Received ----------------------------
    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        LogUtils.internal("JavaScriptInterface", "onMinoLinDataReceived: $dataJson")


        val jsonObj = JSONObject(dataJson)
        // A missing "type" becomes an empty string, so the message falls through and is ignored.
        val dataType = jsonObj.optString("type", "")

        // Quick Questions
        if (dataType == "quick_questions" && jsonObj.has("payload")) {
            // Only a message with type "quick_questions" and a "payload" key is handled. The whole
            // message is decoded as QuickQuestion, and only its payload field is passed on. Any
            // other type is dropped silently.
            val payload = json.decodeFromString(QuickQuestion.serializer(), dataJson)
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    qqDataCallback?.onQuickQuestionDataReceived(payload.payload)
                } catch (t: Throwable) {
                    RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onMinoLinDataReceived", "Publisher implementation failed: ", t)
                }
            }
        }
    }


//  ---------------------------- Presentation ----------------------------

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        LogUtils.internal("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        // The configuration JSON is passed on as raw text; parsing it is left to
        // presentationCallback.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                presentationCallback.invoke(configurationJson)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.presentContentWithConfiguration", "callback failed: ", t)
            }
        }
    }

//  ---------------------------- callbacks ----------------------------

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        LogUtils.internal("JavaScriptInterface", "onMinoLinContentShownForPlacement: $placementJson")
        // The placement is decoded on the bridge thread before dispatch, and a null tag reaches
        // the callback as an empty string.
        val placement = json.decodeFromString(TRPlacement.serializer(), placementJson)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                contentCallback?.onMinoLinContentShown(placement.tag ?: "")
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onMinoLinContentShownForPlacement", "callback failed: ", t)
            }
        }
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        LogUtils.internal("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: $placementJson")
        // Decoded and dispatched the same way as the shown event, but goes to
        // onMinoLinContentDismissed.
        val placement = json.decodeFromString(TRPlacement.serializer(), placementJson)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                contentCallback?.onMinoLinContentDismissed(placement.tag ?: "")
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onMinoLinContentDismissedForPlacement", "callback failed: ", t)
            }
        }
    }

//  ---------------------------- error ----------------------------

    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        // The error is decoded before anything else, so unparseable input throws before the
        // restart handling or the callback runs.
        val trError = json.decodeFromString(TRError.serializer(), error)
        LogUtils.internal("JavaScriptInterface", "onMinoLinDidError: $trError")

        // This occurs when an existing ORCA fails to come back
        MinoLin.apply {
            // A null orchestrator compares as not equal to true, so the restart branch is skipped.
            // Inside the branch, "restartTimer" is stopped before onOrcaRestartFailed is called,
            // and the failure is posted with the "orca_revive" and "revive_failure" tags.
            if (this.orchestrator?.isRestarting == true) {
                TimerUtil.stopTimer("restartTimer")
                MinoLin.orchestrator?.apply {
                    this.onOrcaRestartFailed()
                }
                RemoteEventLogger.postEvent(
                    TapConstants.REMOTE_LOG_LEVEL,
                    "TRJSInterface.onMinoLinDidError",
                    "$trError",
                    null,
                    "orca_revive",
                    "revive_failure"
                )
            }
        }

        // The publisher error callback runs whether or not a restart was in progress.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                onErrorCallback?.onMinoLinDidError(trError)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onMinoLinDidError", "callback failed: ", t)
            }
        }
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        // The message is ignored; only the ShowAbandonButton state is sent.
        LogUtils.internal("JavaScriptInterface", "showAbandonButton")
        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(TRWebViewState.ShowAbandonButton)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.showAbandonButton", "callback failed: ", t)
            }
        }
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        // The message is ignored; only the ShowCloseButton state is sent.
        LogUtils.internal("JavaScriptInterface", "showCloseButton")

        CoroutineScope(Dispatchers.Main).launch {
            try {
                webViewCallback?.invoke(TRWebViewState.ShowCloseButton)
            } catch (t: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.showCloseButton", "callback failed: ", t)
            }
        }
    }

    @JavascriptInterface
    fun onSetSdkToggles(message: String) {
        MinoLin.onOrcaCanRespond()
        LogUtils.internal("JavaScriptInterface", "onSetSdkToggles $message")
        try {
            // Toggles are applied one at a time in decoded order. A decode error applies none of
            // them, but an error from update leaves earlier toggles applied and skips the rest.
            SdkFeatureToggleStorage.decode(message).forEach {
                SdkFeatureToggleStorage.update(it)
            }
        } catch (t: Throwable) {
            captureSdkErrorEvent("onSetSdkToggles failed. message = $message  error = ${t.message}")
        }
    }

//  ---------------------------- Dimensions ----------------------------

    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        LogUtils.internal("JavaScriptInterface", "updateWebViewDimensions: $dimensions")

        // This local value shadows the parameter. Only a SerializationException is caught: it is
        // logged and the update is skipped.
        val dimensions: DialogDimensions? = try {
            json.decodeFromString(DialogDimensions.serializer(), dimensions)
        } catch (e: SerializationException) {
            LogUtils.e("JavaScriptInterface", "Failed to parse dimensions: $e")
            null
        }

        dimensions?.let {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Only the height from the decoded dimensions reaches the WebView state.
                    webViewCallback?.invoke(TRWebViewState.UpdateWebViewDimensions(dimensions.height))
                } catch (t: Throwable) {
                    RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.updateWebViewDimensions", "callback failed: ", t)
                }
            }
        }
    }

    /**
     * Set directly rather than through resetCallbacks. While it is null, survey refresh messages
     * are decoded and then dropped.
     */
    internal var surveysRefreshedListener: TRSurveysRefreshedListener? = null

    @JavascriptInterface
    fun onSurveysRefreshedForPlacement(message: String) {
        LogUtils.internal("JavaScriptInterface", "onSurveysRefreshedForPlacement: $message")

        // The message is dropped if the payload is JSON null, if it has no placementTag, or if no
        // listener is set at that moment. The tag is also included in the remote log if the
        // listener throws.
        json.decodeFromString(TRSurveyRefreshPayload.serializer().nullable, message)?.let { payload ->
            payload.placementTag?.let { placementTag ->
                surveysRefreshedListener?.let { callback ->

                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            callback.onSurveysRefreshedForPlacement(placementTag = placementTag)
                        } catch (t: Throwable) {
                            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TRJSInterface.onSurveysRefreshedForPlacement", "callback failed ($placementTag): ", t)
                        }
                    }
                }
            }
        }
    }
}
