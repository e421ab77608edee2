/*
 * Hosts a hidden WebView that runs a JavaScript orchestrator page loaded over HTTPS, and carries
 * calls both ways: native code sends script through evaluateJavascript, and the page calls back
 * through a TRJSInterface registered as "Android". That interface's init callback moves the shared
 * SdkStateHolder to initialized. Before each script call, a health check tests whether the page
 * still defines appDidBecomeActive. If it doesn't, and the state isn't initializing, the call is
 * by default queued and restart reloads the page with is_revive=1, or builds a new WebView when
 * the old one was destroyed. When the revived page reports init, the queued calls are replayed or
 * failed, as a feature toggle decides.
 */
package com.minolin.tapsdk.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRJSInterface
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRInitPayload
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.ParameterStorage
import com.minolin.tapsdk.storage.PreferenceManager
import com.minolin.tapsdk.storage.SdkFeatureToggleStorage
import com.minolin.tapsdk.utils.ConnectionUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.utils.TimerUtil

import java.util.LinkedList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import kotlinx.serialization.InternalSerializationApi

/**
 * MinoLin Orchestrator - Manages the WebView that loads the MinoLin JavaScript app
 * 
 * This class creates and manages a WebView that loads the MinoLin orchestrator
 * and handles communication between the native Android code and the web-based SDK.
 */
@InternalSerializationApi
internal class TROrchestrator(
    private val apiToken: String,
    private var userIdentifier: String?,
    private val applicationContext: Context,
    private var presentationCallback: (String) -> Unit,
    private var rewardCallback: TRRewardCallback? = null,
    private var sdkReadyCallback: TRSdkReadyCallback? = null,
    internal var contentCallback: TRContentCallback? = null,
    internal var errorCallback: TRErrorCallback,
    private var tapDataCallback: TRQQDataCallback? = null,
    private val isManualInit: Boolean = false,
    internal val sdkStateHolder: SdkStateHolder
) {
    /**
     * Calls that failed the health check and triggered a restart. Guarded by synchronized(this),
     * both where entries are added in evaluateJavascript and where they are drained in
     * sdkInitCallback after a revive.
     */
    private val pendingTransactions = LinkedList<PendingTransaction>()
    
    /**
     * Null until initialize succeeds, and set back to null when the render process goes away;
     * checkOrca treats null as a failed health check, which leads restart to call initialize
     * again.
     */
    internal var orcaWebView: WebView? = null

    internal var surveyWebView: WebView? = null
    internal var dialogWebView: WebView? = null
    internal var trjsInterface: TRJSInterface? = null
    
    /**
     * Read only by onEvaluateJavascriptFailed, which picks this callback when the failed script
     * starts with showContentForPlacement.
     */
    internal var showContentForPlacementErrorCallback: TRErrorCallback? = null
    /**
     * Picked by onEvaluateJavascriptFailed for failed scripts that start with sendUserAttributes.
     */
    internal var sendUserAttributesErrorCallback: TRErrorCallback? = null
    /**
     * Set by restart, and cleared on successful init, on failed initialize and on
     * onOrcaRestartFailed. It decides which branch sdkInitCallback takes.
     */
    internal var isRestarting = false

    var webViewCallback: ((TRWebViewState) -> Unit)? = null
    /**
     * The interface gets this stable wrapper rather than webViewCallback itself, so later
     * assignments to webViewCallback take effect without rebuilding the interface.
     */
    private val internalWebViewCallback: ((TRWebViewState) -> Unit) = { state: TRWebViewState ->
        webViewCallback?.invoke(state)
    }

    /**
     * Forwards to the mutable contentCallback field at call time, so replacing contentCallback
     * reaches the page's events even though the interface holds only this object.
     */
    private val internalContentCallback = object: TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) {
            contentCallback?.onMinoLinContentShown(placementTag)
        }

        override fun onMinoLinContentDismissed(placementTag: String) {
            contentCallback?.onMinoLinContentDismissed(placementTag)
        }
    }

    /**
     * The resultMsg handed to onCreateWindow, kept so other code can complete a popup window.
     * restart clears it.
     */
    var webViewMessage: Message? = null

    /**
     * message is JavaScript source; callback receives the JSON-encoded result when the script is
     * finally evaluated.
     */
    internal data class PendingTransaction(val message: String, val callback: ((String) -> Unit)?)

    /**
     * Passed to TRJSInterface and invoked when the page reports that it has initialized. It runs
     * after every load, whether first or revived, and isRestarting picks the branch.
     */
    private val sdkInitCallback: (TRInitPayload) -> Unit = { initPayload ->
        if (userIdentifier != initPayload.userIdentifier) {
            // The page's identifier is stored, so the next buildURL (for example on a revive)
            // sends the value the page reported.
            userIdentifier = initPayload.userIdentifier
        }

        sdkStateHolder.state = SdkState.initialized
        storeTag()

        if (isRestarting){
            // Cancels the timeout started by startRestartTimer, so onOrcaRestartFailed can't fire
            // after a successful revive.
            TimerUtil.stopTimer("restartTimer")
            RemoteEventLogger.postEvent(
                severity = TapConstants.REMOTE_LOG_LEVEL,
                subsystem = "TROrchestrator.sdkInitCallback",
                message = "pending transactions: $pendingTransactions",
                eventName = "orca_revive",
                stepName = "revive_success",
            )
            // Cleared before the queued calls are replayed. Otherwise a replay that fails would
            // still see a restart in progress.
            isRestarting = false
            synchronized(this@TROrchestrator) {
                if (pendingTransactions.isNotEmpty()) {
                    // When enabled, each queued call is tried once more; when disabled, each is
                    // failed at once, with no extra remote log because isFirstAndOnlyAttempt is
                    // true.
                    val willRetryOnRestart = SdkFeatureToggleStorage.isEnabled(
                        "retry_last_callback_on_restart"
                    )

                    pendingTransactions.forEach {
                        LogUtils.internal(TAG, "execute pending transaction: ${it}")
                        if (willRetryOnRestart) {
                            // restartWhenFail is false, so a second failure goes to
                            // onEvaluateJavascriptFailed with a "2nd attempt failed" log instead
                            // of queuing again and starting another restart.
                            evaluateJavascript(it.message, it.callback, false)
                        } else {
                            onEvaluateJavascriptFailed(
                                it.message,
                                it.callback,
                                true
                            )
                        }
                    }
                    // The list is cleared while still under the lock, so calls queued concurrently
                    // can't be lost between the replay and the clear.
                    pendingTransactions.clear()
                }
            }
        } else {
            // set normally
            notifyRewardCallbackAvailability(trjsInterface?.rewardCallback)
            notifyQQDataCallbackAvailability(trjsInterface?.qqDataCallback)
            sdkReadyCallback?.onMinoLinSdkReady()
        }

    }
    
    /**
     * Construction starts the WebView and the page load at once; no separate start call is needed.
     */
    init {
        initialize()
    }
    
    /**
     * isRevive is written into the URL as is_revive. It is 0 for a first load or an init retry,
     * and 1 when called from restart.
     */
    private fun initialize(isRevive: Int? = 0) {
        try {
            // Create and configure WebView
            orcaWebView = WebView(applicationContext)
            // Configured before loading so the JS interface and clients are in place before the
            // page's script runs.
            configureWebView(orcaWebView!!)
            
            // Load the MinoLin orchestrator
            loadSDKUrl(isRevive)
            
        } catch (e: Throwable) {
            // Stop revive state flag on failure
            isRestarting = false
            // handle init error
            sdkStateHolder.state = SdkState.initialization_failed

            // Any throwable here, including one from WebView creation, leaves the state as
            // initialization_failed. resetCallbacks checks for that state and retries.
            RemoteEventLogger.postEvent(
                severity = TapConstants.REMOTE_LOG_LEVEL,
                subsystem = "TROrchestrator.initialize",
                message = "Failed to initialize: ${e.message}",
            )

            // Uses errorMessage(), whereas the other SERVICE_UNAVAILABLE reports in this class
            // pass description.
            errorCallback.onMinoLinDidError(
                TRError(TapErrorCodes.SERVICE_UNAVAILABLE.code, TapErrorCodes.SERVICE_UNAVAILABLE.errorMessage())
            )
        }
    }
    
    /**
     * Handle failure when evaluateJavascript is not even attempted
     */
    private fun onEvaluateJavascriptFailed(
        message: String,
        callback: ((String) -> Unit)? = null,
        isFirstAndOnlyAttempt: Boolean = true
    ) {
        // trigger error callback
        if (message.startsWith("showContentForPlacement")) {
            // Only these two message prefixes reach a caller-facing error; other failed scripts
            // are reported by nothing more than the log below, and only on a second attempt.
            showContentForPlacementErrorCallback?.let {
                it.onMinoLinDidError(
                    TRError(TapErrorCodes.SERVICE_UNAVAILABLE.code, TapErrorCodes.SERVICE_UNAVAILABLE.description)
                )
            }
        } else if (message.startsWith("sendUserAttributes")) {
            sendUserAttributesErrorCallback?.let {
                it.onMinoLinDidError(
                    TRError(TapErrorCodes.SERVICE_UNAVAILABLE.code, TapErrorCodes.SERVICE_UNAVAILABLE.description)
                )
            }
        }

        // report the failed second attempt
        if (!isFirstAndOnlyAttempt) {
            // Reached only from a replay or a call made with restartWhenFail false.
            RemoteEventLogger.postEvent(
                severity = TapConstants.REMOTE_LOG_LEVEL,
                subsystem = "TROrchestrator.evaluateJavascript",
                message = "2nd attempt failed.  message: [$message]  callback: [$callback]  sdk status: [${sdkStateHolder.state}]",
            )
            return
        }
    }

    private fun loadSDKUrl(isRevive: Int? = 0) {
        // The URL is built on the IO dispatcher because buildURL reads and writes storage; loading
        // then switches to Main, since WebView calls belong on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val urlString = buildURL(isRevive)
            
            withContext(Dispatchers.Main) {
                // When offline, the state is left unchanged. After a failed init it stays
                // initialization_failed, so the next resetCallbacks tries again.
                if (!ConnectionUtils.isOnline(applicationContext)) {
                    errorCallback.onMinoLinDidError(
                        TRError(TapErrorCodes.NETWORK_ERROR.code, TapErrorCodes.NETWORK_ERROR.description)
                    )
                    return@withContext
                }
                
                sdkStateHolder.state = SdkState.initializing
                LogUtils.internal(TAG, "orcaUrl: length: ${urlString.length} $urlString")
                // If the render process died and cleared orcaWebView, nothing loads here, yet the
                // state stays initializing.
                orcaWebView?.loadUrl(urlString)
            }
        }
    }

    private fun configureWebViewClient() {
        orcaWebView?.apply {
            webViewClient = object : WebViewClient() {

                // Installs handlers on the field orcaWebView, not on a parameter, so the field
                // must already hold the WebView being configured.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    val didCrash : Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        detail?.didCrash()
                    } else {
                        true // crash is the only option on old API
                    }
                    if (orcaWebView != null) {
                        // The null check keeps this report to a live WebView; after the first
                        // teardown the field is null.
                        RemoteEventLogger.postEvent(
                            severity = TapConstants.REMOTE_LOG_LEVEL,
                            subsystem = "TROrchestrator.configureWebViewClient",
                            message = "orca webview received onRenderProcessGone from system to reclaim resources. didCrash: $didCrash.",
                        )
                    }
                    // destroy current HTML if process gone reported
                    orcaWebView?.let { wv ->
                        wv.setWebViewClient(WebViewClient())
                        // A fresh default client is set before destroy, so this handler gets no
                        // further callbacks from the dying view.
                        wv.destroy()
                        // Clearing the field makes the next checkOrca fail with "orcaWebView
                        // null", and restart then rebuilds through initialize(1).
                        orcaWebView = null
                    }

                    // Returning true tells the system the app handled the loss, so the app process
                    // isn't killed along with the renderer.
                    return true
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtils.i("TROrchestratorWebView", "Load url: $url")
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    LogUtils.e("TROrchestratorWebView", "onReceivedHttpError: $errorResponse")
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    super.onReceivedError(view, request, error)
                    val onReceivedErrorDescription = error?.description ?: "Unknown error"
                    val onReceivedErrorURL = request?.url
                    val webViewControllerErrorDescription = "onReceivedError: $onReceivedErrorDescription url: $onReceivedErrorURL sdk->[${sdkStateHolder.state}]"
                    LogUtils.e("TROrchestrator", webViewControllerErrorDescription)
                    val sdkEventDetail = SdkEventDetail(webViewControllerErrorDescription, "TROrchestrator")
                    // Goes through evaluateJavascript and its health check; during the initial
                    // load the state is initializing, so a page that isn't ready yet drops this
                    // event silently.
                    captureSdkEvent(sdkEventDetail, EventType.LOG, LogLevel.ERROR, false)
                }
            }
        }
    }

    private fun configureWebChromeClient(){
        orcaWebView?.apply {
            webChromeClient = object : WebChromeClient() {

                override fun onCreateWindow(
                    view: WebView?,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?
                ): Boolean {
                    // Returning true claims the new-window request; the stored message is what
                    // lets another WebView be attached to it.
                    webViewMessage = resultMsg
                    return true
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    // Returning true marks console messages as handled, which suppresses the
                    // default logging of the page's console output.
                    return true
                }
            }
        }
    }
    
    /**
     * The timer is named so sdkInitCallback can stop it by the same name on a successful revive.
     */
    private fun startRestartTimer(){
        TimerUtil.startTimer("restartTimer", 20) {
            if (isRestarting) {
                // Runs only if no init arrived in time; the state becomes initialization_failed.
                onOrcaRestartFailed()
                RemoteEventLogger.postEvent(
                    severity = TapConstants.REMOTE_LOG_LEVEL,
                    subsystem = "TROrchestrator.startRestartTimer",
                    message = "orca restart timed out",
                    eventName = "orca_revive",
                    stepName = "revive_failure",
                )
            }
        }
    }
    
    // The fields are kept too, so a JS interface rebuilt by a revive gets the new callbacks.
    internal fun resetRewardCallback(rewardCallback: TRRewardCallback? = null) {
        // The field is updated first, so a later configureWebView passes it to the new interface.
        this.rewardCallback = rewardCallback
        trjsInterface?.resetRewardCallback(rewardCallback)
    }

    /**
     * Same pattern as resetRewardCallback, for the qq_data callback.
     */
    internal fun resetQQDataCallback(tapDataCallback: TRQQDataCallback? = null) {
        this.tapDataCallback = tapDataCallback
        trjsInterface?.resetQQDataCallback(tapDataCallback)
    }

    /**
     * The availability is sent as a JavaScript boolean literal; for example, a non-null callback
     * produces setCallbackAvailable('reward', true).
     */
    internal fun notifyRewardCallbackAvailability(rewardCallback: TRRewardCallback? = null) {
        val available = rewardCallback != null
        // Goes through the shared MinoLin.orchestrator instance. A null callback sends false.
        MinoLin.orchestrator?.evaluateJavascript("setCallbackAvailable('reward', $available)")
    }

    internal fun notifyQQDataCallbackAvailability(qqDataCallback: TRQQDataCallback? = null) {
        val available = qqDataCallback != null
        // The qq_data counterpart of the reward notice, sent the same way.
        MinoLin.orchestrator?.evaluateJavascript("setCallbackAvailable('qq_data', $available)")
    }
    
    /**
     * Store references to all callbacks
     */
    internal fun resetCallbacks(
        presentationCallback: (String) -> Unit,
        rewardCallback: TRRewardCallback? = null,
        sdkReadyCallback: TRSdkReadyCallback? = null,
        contentCallback: TRContentCallback? = null,
        errorCallback: TRErrorCallback,
        tapDataCallback: TRQQDataCallback? = null
    ) {
        // The fields are stored before the interface is updated, so an initialize triggered below
        // builds its interface from these new values.
        this.presentationCallback = presentationCallback
        this.rewardCallback = rewardCallback
        this.sdkReadyCallback = sdkReadyCallback
        this.contentCallback = contentCallback
        this.errorCallback = errorCallback
        this.tapDataCallback = tapDataCallback

        // The internal wrappers and sdkInitCallback are passed again so the interface keeps
        // routing through this orchestrator.
        trjsInterface?.resetCallbacks(
            rewardCallback,
            presentationCallback,
            internalContentCallback,
            internalWebViewCallback,
            sdkInitCallback,
            errorCallback,
            tapDataCallback
        )

        // retry initialization if failed
        if (sdkStateHolder.state == SdkState.initialization_failed) {
            // A null WebView means initialize either threw or never completed, so a full rebuild
            // is needed; otherwise only the page is reloaded.
            if (orcaWebView == null) {
                initialize()
            } else {
                loadSDKUrl()
            }
            return
        }
    }
    
    internal fun captureSdkEvent(
        errorDetail: SdkEventDetail,
        eventType: EventType,
        logLevel: LogLevel,
        endSession: Boolean = false
    ) {
        // Any exception is caught and dropped, so event reporting never throws into callers such
        // as onReceivedError.
        try {
            val data = mutableMapOf<String,Any>(
                "message" to errorDetail.message,
                "class_name" to errorDetail.className
            )

            val jsonObject = JSONObject(data)
            // The JSON is placed inside a single-quoted JS string, so backslashes and quotes are
            // escaped; it's becomes it\'s. Ordinals are sent, so reordering EventType or LogLevel
            // changes the numbers the page receives.
            val sdkErrorDetail = TRDialogUtils.escapeForJs(jsonObject.toString())

            // endSession is written as a JavaScript boolean literal; the call is subject to the
            // same health check and restart rules as any other script.
            evaluateJavascript("captureSdkEvent(${eventType.ordinal}, ${logLevel.ordinal}, '$sdkErrorDetail', $endSession)")
        } catch (e: Exception) {
        }
    }

    internal fun restart() {
        // When offline, restart does nothing: the timer isn't started and the state isn't changed.
        if (!ConnectionUtils.isOnline(applicationContext)) {
            return
        }
        
        LogUtils.internal(TAG, "--- Restarting Orca ---")
        // The timer starts before the state changes, so a revive that hangs at any later step
        // still times out.
        startRestartTimer()
        MinoLin.orcaCanRespond = false
        // Setting initializing here stops further failed health checks in evaluateJavascript from
        // queuing and restarting again while the revive is under way.
        sdkStateHolder.state = SdkState.initializing
        isRestarting = true
        // The close notice is invoked before MinoLin.setOrchestratorWebViewCallback(null) runs.
        webViewCallback?.invoke(TRWebViewState.CloseWebView)
        MinoLin.setOrchestratorWebViewCallback(null)
        MinoLin.orchestrator?.webViewMessage = null

        // retry load with "is_revive=1"
        if (orcaWebView != null) {
            loadSDKUrl(1)
        } else {
            initialize(1)
        }
    }
    
    internal fun checkOrca(onOrcaIsOk: (Boolean, String) -> Unit) {
        // typeof yields a string even when the global is missing, so evaluating it can't throw.
        // WebView returns it JSON-quoted: "\"function\"" passes, "\"undefined\"" fails.
        val checkOrcaJs = "typeof window.appDidBecomeActive"
        if (orcaWebView == null) {
            onOrcaIsOk(false, "orcaWebView null")
            return
        }
        // The result arrives asynchronously on the main thread, so callers continue in onOrcaIsOk
        // rather than after this call.
        orcaWebView?.evaluateJavascript(checkOrcaJs) { result ->
            LogUtils.internal(TAG, "checkOrca: $result")
            val isHealthCheckFailed = result.contains("undefined")
            onOrcaIsOk(
                !isHealthCheckFailed,
                if (!isHealthCheckFailed) "" else "failed orca health-check"
            )
        }
    }

    internal fun evaluateJavascript(message: String, callback: ((String) -> Unit)? = null, restartWhenFail: Boolean = true){
        // Runs on Main because WebView methods must be called on the main thread; callers on any
        // thread can use it.
        CoroutineScope(Dispatchers.Main).launch {
            checkOrca { isOrcaOK, reason ->
                if (isOrcaOK) {
                    orcaWebView?.evaluateJavascript(message) { result ->
                        LogUtils.internal(TAG, "Evaluate JS message: $message   Result -> [$result]")
                        callback?.invoke(result)
                    }
                } else {
                    // While initializing, a failed health check drops the call: no callback, no
                    // error and no queuing.
                    if (sdkStateHolder.state != SdkState.initializing) {
                        LogUtils.internal(TAG, "--- Orca has died x_x !!! ---")

                        if (!restartWhenFail) {
                            // A call that opts out of restart fails at once, with the
                            // second-attempt log.
                            onEvaluateJavascriptFailed(message, callback, false)
                            return@checkOrca
                        }

                        RemoteEventLogger.postEvent(
                            severity = TapConstants.REMOTE_LOG_LEVEL,
                            subsystem = "TROrchestrator.evaluateJavascript",
                            message = "$reason. js-message: [${message}] callback: [${callback}] sdk status: [${sdkStateHolder.state}] restarting orca.",
                            eventName = "orca_revive",
                            stepName = "revive_attempt",
                        )

                        synchronized(this@TROrchestrator) {
                            // Queued before restart, so sdkInitCallback can replay the call once
                            // the revived page reports init.
                            pendingTransactions.add(PendingTransaction(message, callback))
                        }
                        restart()
                    }
                }
            }
        }
    }

    internal fun configureWebView(orcaWebView: WebView) {
        // Multiple-window support and automatic window opening let window.open reach
        // onCreateWindow.
        orcaWebView.settings.apply {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportMultipleWindows(true)
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Set up the JS interface
        trjsInterface = TRJSInterface(
            rewardCallback,
            presentationCallback,
            internalContentCallback,
            internalWebViewCallback,
            sdkInitCallback,
            errorCallback,
            tapDataCallback
        )

        // Exposed to the page as window.Android.
        orcaWebView.addJavascriptInterface(trjsInterface!!, "Android")

        configureWebViewClient()

        configureWebChromeClient()
    }
    
    internal fun buildURL(
        isRevive: Int? = 0
    ): String {
        
        // Both populate calls run before urlParams() is read at the end of this method. This
        // method runs on the IO dispatcher when called from loadSDKUrl.
        ParameterStorage.populateFromMain(applicationContext)
        ParameterStorage.populateFromIO(applicationContext)

        ParameterStorage.saveApiToken(apiToken)
        ParameterStorage.saveUserIdentifier(userIdentifier)

        val useHothLegacyPrefs = PreferenceManager.getUseHothLegacyPrefs(applicationContext)

        // isManualInit is fixed at construction, so every load, including revives, sends the same
        // manual_init value.
        val manualInit = if (isManualInit) 1 else 0
        // t changes every 10 seconds and sits before '#', so the request the server sees varies at
        // most every 10 seconds. For example, initTimestamp = 1700000123456 gives t = 170000012.
        val t = System.currentTimeMillis() / 10000
        // Read separately from t, so init_timestamp keeps millisecond precision.
        val initTimestamp = System.currentTimeMillis()

        // The legacy preference switches both the host and the extra env parameter, so the two
        // always match.
        val env = if (useHothLegacyPrefs) "&env=hoth" else ""
        val url = if (useHothLegacyPrefs) {
            "https://sdk-orchestrator-hoth.survey-sdk.example"
        } else {
            "https://sdk-orchestrator.survey-sdk.example"
        }

        // Everything after '#' is a fragment, which is never sent in the HTTP request and is read
        // only by page script. A null userIdentifier appears as the text null; others are
        // URL-encoded, so '&', '=' or '#' in them stay inside the value.
        return "$url/?t=$t/#?api_token=$apiToken&user_identifier=${Uri.encode(userIdentifier)}&manual_init=$manualInit${env}&is_revive=$isRevive&init_timestamp=$initTimestamp${ParameterStorage.urlParams()}"
    }

    /**
     * Leaves the state as initialization_failed, so the next resetCallbacks reloads the page with
     * is_revive=0.
     */
    internal fun onOrcaRestartFailed(){
        isRestarting = false
        sdkStateHolder.state = SdkState.initialization_failed
    }

    internal fun storeTag(){
        // Sent after every init; this goes through evaluateJavascript, so its health check
        // applies.
        evaluateJavascript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
    }

    companion object {
        private const val TAG = "TRLog_OR"
    }
}
