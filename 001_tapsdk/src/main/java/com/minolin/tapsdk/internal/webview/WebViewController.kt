/*
 * Owns the hidden WebView that runs the orchestration page: it is created and configured when the
 * controller is constructed, and its URL is built on an IO coroutine and then loaded on the main
 * thread. Calls into the page go through runOnMain, which starts an EvaluateJavascriptJob on the
 * main dispatcher. Calls from the page come back through a JavaScriptBridge registered as
 * "Android" and wired to this controller's StateCallback, ContentEventListener and
 * OnInitPayloadHandler. The shared SdkStateHolder tracks initialization, and restartOrca moves it
 * to initializing before reloading.
 */
package com.minolin.tapsdk.internal.webview

import android.content.Context
import android.os.Message
import android.webkit.WebSettings
import android.webkit.WebView
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRGrantBoostResponseListener
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.CallbackFactory
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.callback.JavaScriptBridge
import com.minolin.tapsdk.internal.state.DeliveryMode
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.state.SdkStateHolder
import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.utils.EventTracker
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.LinkedList

class WebViewController(
    val apiToken: String,
    var secondaryToken: String?,
    val applicationContext: Context,
    var presentationCallback: CallbackFactory,
    var rewardCallback: TRRewardCallback?,
    var sdkReadyCallback: TRSdkReadyCallback?,
    var errorCallback: TRErrorCallback,
    var qqDataCallback: TRQQDataCallback?,
    val sandboxed: Boolean,
    val sdkStateHolder: SdkStateHolder
) {

    companion object {
        /**
         * Fire-and-forget: each call makes a new main-dispatcher scope and returns at once, so the
         * caller gets no result except through the optional DismissHandler.
         */
        fun runOnMain(
            webViewController: WebViewController,
            message: String,
            callback: DismissHandler? = null
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                EvaluateJavascriptJob(
                    webViewController,
                    message,
                    true,
                    callback
                )
            }
        }

        /**
         * Tells the page whether a reward callback is set, so a null callback sends
         * setCallbackAvailable('reward', false); nothing is sent when SdkCore.webView is null.
         */
        fun setRewardCallbackAvailable(callback: TRRewardCallback?) {
            SdkCore.webView?.let {
                runOnMain(it, "setCallbackAvailable('reward', ${callback != null})")
            }
        }

        fun setQqDataCallbackAvailable(callback: TRQQDataCallback?) {
            SdkCore.webView?.let { runOnMain(it, "setCallbackAvailable('qq_data', ${callback != null})") }
        }
    }

    var orcaWebView: WebView? = null
    var surveyWebView: WebView? = null
    var dialogWebView: WebView? = null
    var jsBridge: JavaScriptBridge? = null
    var contentCallback: TRContentCallback? = null
    var contentErrorCallback: TRErrorCallback? = null
    var userAttributesErrorCallback: TRErrorCallback? = null
    var grantBoostListener: TRGrantBoostResponseListener? = null
    val pendingCalls = LinkedList<Any>()
    /**
     * Set to true by restartOrca and back to false when loadOrcaWebView fails to build the
     * WebView.
     */
    var restarting = false
    var stateListener: ((WebViewState) -> Unit)? = null

    var webViewMessage: Message? = null

    /**
     * These are declared above the init block, so they already exist when loadOrcaWebView hands
     * them to the JavaScriptBridge; moving init above them would pass uninitialized (null)
     * references.
     */
    val stateCallback: StateCallback = StateCallback(this)
    val eventCallback: ContentEventListener = ContentEventListener(this)
    val onInitializedCallback: OnInitPayloadHandler = OnInitPayloadHandler(this)

    init {
        // 0 marks the first load, while restarts pass 1 as restartInfo.
        loadOrcaWebView(0)
    }

    /**
     * Reports a failed javascript call to the callback waiting for it and,
     * when it was not the first attempt, posts a remote event about it.
     */
    fun onEvaluateJavascriptFailed(message: String, callback: ((String) -> Unit)?, firstAttempt: Boolean) {
        // One error is built and shared by all three prefix branches.
        val error = TRError(
            TapErrorCodes.SERVICE_UNAVAILABLE.code,
            TapErrorCodes.SERVICE_UNAVAILABLE.description
        )
        // The message is the script text, so its leading function name identifies the waiting
        // caller; messages with any other prefix reach no callback.
        if (message.startsWith("showContentForPlacement")) {
            contentErrorCallback?.onMinoLinDidError(error)
        } else if (message.startsWith("sendUserAttributes")) {
            userAttributesErrorCallback?.onMinoLinDidError(error)
        } else if (message.startsWith("grantBoost")) {
            grantBoostListener?.onGrantBoostResponse(TRGrantBoostResponse(null, false, error))
        }
        // Only a failed retry is reported remotely; a first failure only notifies the callback.
        if (!firstAttempt) {
            Logger.postRemoteEvent(
                "TROrchestrator.evaluateJavascript",
                "2nd attempt failed.  message: [$message]  callback: [$callback]  sdk status: [${sdkStateHolder.state}]"
            )
        }
    }

    /**
     * Checks if the orca service is available by checking that
     * window.appDidBecomeActive is not "undefined"
     */
    fun checkOrcaHealth(onOrcaIsOk: (Boolean, String) -> Unit) {
        val webView = orcaWebView
        if (webView == null) {
            onOrcaIsOk(false, "orcaWebView null")
            return
        }
        // The WebView hands back the JSON-encoded result, such as "\"undefined\"" when the
        // function is missing, so a substring check is enough.
        webView.evaluateJavascript("typeof window.appDidBecomeActive") { result ->
            val undefined = result.contains("undefined")
            onOrcaIsOk(!undefined, if (undefined) "failed orca health-check" else "")
        }
    }

    fun loadOrcaWebView(restartCount: Int?) {
        try {
            // Only this synchronous part is inside the try, and a failure here marks the SDK
            // initialization_failed and reports through errorCallback.
            val webView = WebView(applicationContext)
            orcaWebView = webView
            configureWebView(webView)

            CoroutineScope(Dispatchers.IO).launch{
                val url = URL(apiToken, apiKey = secondaryToken, sandboxed = sandboxed, restartInfo = restartCount).buildUrlWithParams()
                withContext(Dispatchers.Main) {
                    // The field is read again here, so the page loads into whatever WebView is
                    // current when the URL is ready.
                    orcaWebView?.loadUrl(url)
                }
            }

        } catch (e: Throwable) {
            restarting = false
            sdkStateHolder.state = SdkState.initialization_failed
            Logger.postRemoteEvent(
                "TROrchestrator.initialize",
                "Failed to initialize: ${e.message}"
            )
            errorCallback.onMinoLinDidError(
                TRError(
                    TapErrorCodes.SERVICE_UNAVAILABLE.code,
                    TapErrorCodes.SERVICE_UNAVAILABLE.errorMessage()
                )
            )
        }
    }

    fun restartOrca() {
        // No restart is started while initialization is still pending or has never begun, nor
        // without internet capability.
        if (sdkStateHolder.state == SdkState.initializing || sdkStateHolder.state == SdkState.not_started_yet ||
            !NetworkUtils.hasInternetCapability(applicationContext)
        ) {
            return
        }

        EventTracker.withTimer("restartTimer", callback = RestartTimeoutHandler(this))
        SdkCore.surveysImpressionReported = false
        sdkStateHolder.state = SdkState.initializing
        restarting = true
        // This notifies this controller's listener, while the clearing below applies to
        // SdkCore.webView, which may be another instance.
        stateListener?.invoke(WebViewState)

        SdkCore.webView?.apply {
            stateListener = null
            webViewMessage = null
        }

        // An existing WebView is reused and reloaded with restartInfo 1; a new one is built only
        // when orcaWebView is null.
        orcaWebView?.let {
            CoroutineScope(Dispatchers.IO).launch {
                val url = URL(apiToken, apiKey = secondaryToken, sandboxed = sandboxed, restartInfo = 1).buildUrlWithParams()
                withContext(Dispatchers.Main) {
                    orcaWebView?.loadUrl(url)
                }
            }
        } ?: loadOrcaWebView(1)
    }

    fun configureWebView(orcaWebView: WebView) {
        orcaWebView.settings.apply {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // The bridge receives the callback values held at this moment, so a later reassignment of
        // rewardCallback or qqDataCallback does not reach it unless the WebView is configured
        // again.
        jsBridge = JavaScriptBridge(
            rewardCallback,
            presentationCallback,
            eventCallback,
            onRestartCallback = stateCallback,
            onInitPayloadCallback = onInitializedCallback,
            onOrcaErrorCallback = errorCallback,
            qqDataCallback = qqDataCallback
        )
        orcaWebView.addJavascriptInterface(jsBridge!!, "Android")
        // The clients are set on the field rather than the parameter; loadOrcaWebView assigns the
        // field first, so both refer to the same WebView there.
        this.orcaWebView?.webViewClient = OrchestratorWebViewClient(this)
        this.orcaWebView?.webChromeClient = TapWebChromeClient(this)
    }

    fun captureSdkEvent(
        errorDetail: SdkEventDetail, eventType: DeliveryMode,
        syncOnMainThread: Boolean
    ) {
        try {
            val jsonObject = errorDetail.run {
                mutableMapOf(
                    "message" to message,
                    "class_name" to className
                ).let {
                    JSONObject(it)
                }
            }.toString().replace("\\", "\\\\").replace("'", "\\'")

            // 4 is the ERROR log level
            runOnMain(
                this, "captureSdkEvent(${eventType.ordinal}, 4, '$jsonObject', $syncOnMainThread)"
            )

        } catch (e: Exception) {
            // errors here are ignored
        }
    }
}
