/*
 * Bridges JavaScript calls from a WebView page into the SDK. Each @JavascriptInterface method logs
 * the string it receives and, where needed, decodes it as JSON. The result then goes to a
 * constructor-supplied callback, to PlacementStorage, or to MinoLin. Changes to the WebView itself
 * are sent as TRWebViewState values through webViewCallback. Only updateWebViewDimensions catches
 * decoding errors; in the other methods, malformed input throws out of the call.
 */
package com.minolin.tapsdk.callbacks

import android.util.Log
import android.webkit.JavascriptInterface
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.QuickQuestion
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.configuration.DialogDimensions
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.PlacementStorage
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Nullable callbacks are skipped with a safe call when absent, but presentationCallback and
 * onInitializedCallback are required and are always invoked when reached.
 */
class TRJSInterface(
    private val rewardCallback: TRRewardCallback? = null,
    val presentationCallback: (String) -> Unit,
    private val contentCallback: TRContentCallback?,
    private val webViewCallback: ((TRWebViewState) -> Unit)?,
    private val onInitializedCallback: (TRInitPayload) -> Unit,
    private val onErrorCallback: TRErrorCallback?,
    private val qqDataCallback: TRQQDataCallback?,
) {
    private val json = Json { ignoreUnknownKeys = true } // 忽略未知字段

    @JavascriptInterface
    fun onAppInitialized(sdkInitPayload: String) {
        Log.d("JavaScriptInterface", "onAppInitialized: $sdkInitPayload")
        // With the nullable serializer, a payload of the literal JSON null decodes to null and the
        // callback is skipped, while malformed JSON still throws.
        json.decodeFromString(TRInitPayload.serializer().nullable, sdkInitPayload)?.let {
            onInitializedCallback(it)
        }
    }

    @JavascriptInterface
    fun onReadyToInitialize(message: String) {
        Log.d("JavaScriptInterface", "onReadyToInitialize: $message")
        // The message is only logged; its arrival alone triggers manual initialization.
        MinoLin.runManualInitialization()
    }

    @JavascriptInterface
    fun onPlacementReady(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementReady: $placementString")
        // PlacementStorage decodes the string itself, so the placement format is defined there
        // rather than by the json instance here.
        PlacementStorage.add(PlacementStorage.decode(placementString))
    }

    @JavascriptInterface
    fun onPlacementUnavailable(placementString: String) {
        Log.d("JavaScriptInterface", "onPlacementUnavailable: $placementString")
        // This uses the same decoding as onPlacementReady, so the same placement string removes
        // what that method added.
        PlacementStorage.remove(PlacementStorage.decode(placementString))
    }

    @JavascriptInterface
    fun onMinoLinDidReceiveRewards(rewardsJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinDidReceiveRewards: $rewardsJson")
        // The outer parse uses the default Json, and the cast below throws if the top level is not
        // an object or if "rewards" is missing or not an array.
        val jsonElement = Json.parseToJsonElement(rewardsJson)
        val rewardsArray = jsonElement.jsonObject["rewards"] as JsonArray
        val rewards = mutableListOf<TRReward>()

        for (i in 0 until rewardsArray.size) {
            // Each element is re-serialized and decoded with the lenient json, so extra keys
            // inside a reward are ignored. For example, {"rewards":[a,b]} yields [a, b] in order,
            // and an empty array still reaches the callback as an empty list.
            val rewardJson = rewardsArray[i].toString()
            val reward: TRReward = json.decodeFromString(TRReward.serializer(), rewardJson)
            rewards.add(reward)
        }
        rewardCallback?.onMinoLinDidReceiveRewards(rewards)
    }

    @JavascriptInterface
    fun onMinoLinDataReceived(dataJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinDataReceived: $dataJson")
        // The whole QuickQuestion is decoded, but only its payload is handed on.
        val quickQuestionData: QuickQuestion = json.decodeFromString(dataJson)
        qqDataCallback?.onQuickQuestionDataReceived(quickQuestionData.payload)
    }

    @JavascriptInterface
    fun presentContentWithConfiguration(configurationJson: String) {
        Log.d("JavaScriptInterface", "presentContentWithConfiguration: $configurationJson")
        // The configuration is passed on as raw JSON, and the receiver does the parsing.
        presentationCallback(configurationJson)
    }

    @JavascriptInterface
    fun onMinoLinContentShownForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentShownForPlacement: $placementJson")
        val placement: TRPlacement = json.decodeFromString(placementJson)
        // A placement without a tag is reported with an empty string rather than null.
        contentCallback?.onMinoLinContentShown(placement.tag ?: "")
    }

    @JavascriptInterface
    fun onMinoLinContentDismissedForPlacement(placementJson: String) {
        Log.d("JavaScriptInterface", "onMinoLinContentDismissedForPlacement: $placementJson")
        val placement: TRPlacement = json.decodeFromString(placementJson)
        contentCallback?.onMinoLinContentDismissed(placement.tag ?: "")
    }

    @JavascriptInterface
    fun onMinoLinDidError(error: String) {
        Log.e("JavaScriptInterface", "onMinoLinDidError: $error")
        // The error code is always 0, and the raw string from the page becomes the message.
        onErrorCallback?.onMinoLinDidError(TRError(0, error))
    }

    @JavascriptInterface
    fun showAbandonButton(message: String) {
        Log.d("JavaScriptInterface", "showAbandonButton: $message")
        // The message argument is only logged and does not affect the state sent.
        webViewCallback?.invoke(TRWebViewState.ShowAbandonButton)
    }

    @JavascriptInterface
    fun showCloseButton(message: String) {
        Log.d("JavaScriptInterface", "showCloseButton: $message")
        webViewCallback?.invoke(TRWebViewState.ShowCloseButton)
    }

    @JavascriptInterface
    fun closeWebView(message: String) {
        Log.d("JavaScriptInterface", "closeWebView: $message")
        webViewCallback?.invoke(TRWebViewState.CloseWebView)
    }

    @JavascriptInterface
    fun updateWebViewDimensions(dimensions: String) {
        Log.d("JavaScriptInterface", "updateWebViewDimensions: $dimensions")
        // Unparseable dimensions are logged and dropped, and nothing is sent; otherwise only the
        // height is forwarded.
        val parsedDimensions: DialogDimensions? = try {
            json.decodeFromString<DialogDimensions>(dimensions)
        } catch (e: SerializationException) {
            Log.e("JavaScriptInterface", "Failed to parse dimensions: $e")
            null
        }

        parsedDimensions?.let {
            webViewCallback?.invoke(TRWebViewState.UpdateWebViewDimensions(it.height))
        }
    }

}
