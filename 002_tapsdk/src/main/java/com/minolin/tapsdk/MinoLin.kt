package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Message
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.OfferEventConfiguration
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.receiver.ScreenONReceiver
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.state.SdkStateHolder
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.ParameterStorage
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.ConnectionUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.ShowContentLogger
import com.minolin.tapsdk.utils.TRHelper
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.utils.TimerUtil
import com.minolin.tapsdk.webview.TRDialogActivity
import com.minolin.tapsdk.webview.TRDialogNonActivity
import com.minolin.tapsdk.webview.TRDialogUtils
import com.minolin.tapsdk.webview.TROrchestrator
import com.minolin.tapsdk.webview.TRWebViewActivity
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONObject

object MinoLin {

    internal var userIdentifier: String = ""
    internal var application: Context?=null
    internal var orchestrator: TROrchestrator? = null
    internal var userErrorListener: TRErrorCallback = TRErrorCallback {}
    internal var userSdkReadyListener: TRSdkReadyCallback =
        TRSdkReadyCallback {}
    internal var currentPlacement: TRPlacement? = null
    internal var securityHashes: MutableMap<String, SecurityHash> = LinkedHashMap<String, SecurityHash>()
    private val json = Json(builderAction = JsonBuilderLambda)
    internal var activityWeakReference: WeakReference<Activity>? = null
    internal var currentOfferConfiguration: TRConfiguration? = null
    private val lifecycleObserver = TRAppLifecycleObserver()
    internal var initOptions: TapInitOptions? = null
    internal var initializationResponseReceived = false
    internal var doTestSkipSdkInit = false
    internal var doTestSdkInitError = false
    internal var securityUrlPaths: Array<String>? = null
    internal var doTestSkipWall = false
    internal var wallWebViewIntent: Intent? = null
    internal var interstitialIntent: Intent? = null
    internal var appInForeground = false
    internal var webviewTypeOpen: WebViewTypeOpen = WebViewTypeOpen.NONE

    internal var trDialogNonActivity: TRDialogNonActivity? = null
    internal var orcaCanRespond = false

    private val internalSdkReadyListener =
        TRSdkReadyCallback {
            // Only the first of ready, error, timeout or first configuration counts as the
            // initialization answer. This flag records that one has arrived, so later signals
            // neither stop the timer again nor report twice.
            if (initializationResponseReceived) return@TRSdkReadyCallback
            initializationResponseReceived = true
            // stop initializationTimer
            TimerUtil.stopTimer("initializationTimer")

            // Do all the post-ready work on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                internalSdkReadyListenerCoroutine()
            }
        }

    // Reports a timeout if initialization has not answered in time
    private fun startInitializationTimer() {
        // The timeout fires only if nothing else has set initializationResponseReceived first. It
        // then reports INITIALIZATION_TIMEOUT and marks initialization as failed.
        TimerUtil.startTimer(
            "initializationTimer",
            20,
        ) {
            if (!initializationResponseReceived) {
                initializationResponseReceived = true
                LogUtils.e(
                    "TRLog",
                    TapErrorCodes.INITIALIZATION_TIMEOUT.errorMessage(),
                )
                userErrorListener.onMinoLinDidError(
                    TRError(
                        TapErrorCodes.INITIALIZATION_TIMEOUT.code,
                        TapErrorCodes.INITIALIZATION_TIMEOUT.errorMessage(),
                    ),
                )
                sdkStateHolder.setState(SdkState.initialization_failed)
                orcaCanRespond = false
            }
        }
    }

    /**
     * Errors are handled only while initialization is still unanswered. Once any answer has
     * arrived, later errors return at once and never reach the publisher's error callback from
     * here.
     */
    internal val internalErrorListener =
        TRErrorCallback { minoLinError ->
            if (!initializationResponseReceived) {
                initializationResponseReceived = true
                sdkStateHolder.setState(SdkState.initialization_failed)
                orcaCanRespond = false
                // stop initializationTimer
                TimerUtil.stopTimer("initializationTimer")
            } else {
                return@TRErrorCallback
            }
            // A timeout was already reported to the publisher by the timer, so only other codes
            // are wrapped and forwarded. This avoids a second report.
            if (minoLinError.code != TapErrorCodes.INITIALIZATION_TIMEOUT.code) {
                // Do all the post-ready work on the main thread
                CoroutineScope(Dispatchers.Main).launch {
                    internalErrorListenerCoroutine(minoLinError)
                }
            }
        }

    /**
     * Each configuration replaces the previous one. Orientation configurations are cleared first
     * so a configuration without portrait or landscape cannot reuse stale ones. The activity
     * reference is kept.
     */
    internal fun presentationCallback(configuration: String) {
        // re-initialize everything involving configuration. Do NOT null out anything inside of activityWeakReference
        portraitConfiguration = null
        landscapeConfiguration = null
        configurationString = configuration

        // The default Json rejects unknown keys and malformed text. A bad configuration string
        // therefore throws here, before anything is presented.
        currentOfferConfiguration = json.decodeFromString<TRConfiguration>(configuration)
        var offerEventConfiguration: OfferEventConfiguration? = null

        // A configuration with no webview block is read a second time as an event configuration.
        // Its portrait and landscape parts then feed the interstitial dialog.
        if (currentOfferConfiguration?.webview == null) {
            offerEventConfiguration = json.decodeFromString<OfferEventConfiguration>(configurationString)
        }

        if (offerEventConfiguration != null) {
            offerEventConfiguration.portrait?.let { portraitConfiguration = it }
            offerEventConfiguration.landscape?.let { landscapeConfiguration = it }
        }

        presentContentWithConfiguration()
    }

    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null
    private var configurationString: String = ""

    internal val sdkStateHolder = SdkStateHolder()

    /**
     * [initialize] is used to initialize the SDK.
     *
     * @param apiToken The API token of the app.
     * @param userIdentifier A String value used to identify the user in the dashboard.
     * @param context The current app's Context.
     * @param rewardCallback A callback to be used to give rewards given when content
     * completed.
     * @param errorCallback An error callback
     * @param sdkReadyCallback A callback to be triggered when the
     * MinoLin Android SDK has initialized and is ready to request or show content.
     * @param qqDataCallback An optional callback to receive quick question events from
     * MinoLin.
     * @param initOptions An optional parameter to pass in initialization configuration options.
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // must set the applicationContext
        application = context.applicationContext

        // Initialization always continues on the main thread. The application context is stored
        // before any thread hop, so it is available even while the launch is still pending.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initializeOnMainThread(
                apiToken,
                userIdentifier,
                context.applicationContext,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions,
            )
        } else {
            // Initialization must be called on main thread
            CoroutineScope(Dispatchers.Main).launch {
                initializeCoroutine(
                    apiToken,
                    userIdentifier,
                    context,
                    rewardCallback,
                    errorCallback,
                    sdkReadyCallback,
                    qqDataCallback,
                    initOptions,
                )
            }
        }
    }

    /**
     * [initialize] is used to initialize the SDK.
     *
     * @param apiToken The API token of the app.
     * @param userIdentifier A String value used to identify the user in the dashboard.
     * @param activity The current app's activity.
     * @param rewardCallback A callback to be used to give rewards given when content
     * completed.
     * @param errorCallback An error callback
     * @param sdkReadyCallback A callback to be triggered when the MinoLin Android
     * SDK has initialized and is ready to request or show content.
     * @param qqDataCallback An optional callback to receive quick question events from MinoLin.
     * @param initOptions An optional parameter to pass in initialization configuration options.
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback? = null,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // The activity is kept for interstitials drawn inside it.
        activityWeakReference = WeakReference(activity)
        initialize(
            apiToken,
            userIdentifier,
            activity as Context,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            qqDataCallback,
            initOptions,
        )
    }

    internal fun initializeOnMainThread(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardListener: TRRewardCallback? = null,
        errorListener: TRErrorCallback,
        sdkReadyListener: TRSdkReadyCallback,
        quickQuestionListener: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // A repeated initialize starts a fresh answer cycle. Every call also replaces the
        // publisher's error and ready listeners.
        initializationResponseReceived = false

        // store init options
        this.initOptions = initOptions

        // 1. set variables
        this.userIdentifier = userIdentifier

        userErrorListener = errorListener
        userSdkReadyListener = sdkReadyListener

        when (sdkStateHolder.getState()) {
            // When already initialized, the new reward and quick question callbacks are pushed to
            // the existing orchestrator. Ready then fires again immediately without a new network
            // round trip.
            SdkState.initialized -> {
                LogUtils.internal("TRLog", "Already initialized.")
                // make sure the orchestrator has the rewardListener and quickQuestionListener
                orchestrator?.resetRewardCallback(rewardListener)
                orchestrator?.notifyRewardCallbackAvailability(rewardListener)
                orchestrator?.resetQQDataCallback(quickQuestionListener)
                orchestrator?.notifyQQDataCallbackAvailability(quickQuestionListener)
                // fire the complete callback immediately
                internalSdkReadyListener.onMinoLinSdkReady()
                TimerUtil.stopTimer("initializationTimer")
            }
            // While initializing, no second timer or registration is started. configure below
            // still runs and swaps in the new callbacks.
            SdkState.initializing -> {
                LogUtils.internal("TRLog", "Initialization already in progress..")
            }
            else -> {
                LogUtils.internal("TRLog", "Initializing MinoLin SDK..")
                // The timer, screen-on receiver and lifecycle observers are set up only from
                // not_started_yet or initialization_failed. quitAndCleanup returns the state to
                // not_started_yet, so they are registered again after a cleanup.
                startInitializationTimer()

                // Register the receiver for screen-on events
                ScreenONReceiver.register(context)

                // The cast to Application or the registration may fail. Either failure is only
                // logged, and initialization continues without those callbacks. An earlier failed
                // initialization registered them already; they are removed first so each event
                // arrives once.
                try {
                    (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(lifecycleObserver)
                    (context.applicationContext as Application).unregisterComponentCallbacks(lifecycleObserver)
                    (context.applicationContext as Application).registerActivityLifecycleCallbacks(
                        lifecycleObserver,
                    )
                    (context.applicationContext as Application).registerComponentCallbacks(
                        lifecycleObserver,
                    )
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not register ActivityLifecycleCallbacks: $e",
                    )
                }

                try {
                    // A failure to reach ProcessLifecycleOwner is logged and does not stop
                    // initialization.
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
                } catch (e: Exception) {
                    LogUtils.internal(
                        "TRLog",
                        "Could not addObserver to ProcessLifecycleOwner: $e",
                    )
                }
            }
        }

        // configure always receives the internal listeners, not the publisher's. Timeout,
        // de-duplication and main-thread dispatch therefore stay in this object.
        configure(
            apiToken,
            userIdentifier,
            context.applicationContext,
            rewardListener,
            internalErrorListener,
            internalSdkReadyListener,
            quickQuestionListener,
        )
    }

    /**
     * [setRewardCallback] sets a callback to be used to give rewards given when content completed.
     *
     * @param rewardCallback A callback to be used to give rewards given when content completed.
     */
    fun setRewardCallback(rewardCallback: TRRewardCallback? = null) {
        TRHelper.executeOrcaReadyTask(
            "setRewardListener",
        ) {
            orchestrator?.resetRewardCallback(rewardCallback)
            orchestrator?.notifyRewardCallbackAvailability(rewardCallback)
        }
    }

    /**
     * [setQuickQuestionCallback] sets a callback to be used to receive quick question events from
     * MinoLin.
     *
     * @param quickQuestionCallback A callback to be used to receive quick question events from
     * MinoLin.
     */
    fun setQuickQuestionCallback(quickQuestionCallback: TRQQDataCallback? = null) {
        TRHelper.executeOrcaReadyTask(
            "setQuickQuestionListener",
        ) {
            orchestrator?.resetQQDataCallback(quickQuestionCallback)
            orchestrator?.notifyQQDataCallbackAvailability(quickQuestionCallback)
        }
    }

    private fun configure(
        apiToken: String,
        userIdentifier: String,
        applicationContext: Context,
        rewardListener: TRRewardCallback? = null,
        errorListener: TRErrorCallback,
        sdkReadyListener: TRSdkReadyCallback,
        quickQuestionListener: TRQQDataCallback? = null,
    ) {
        // Token and identifier are persisted on every configure, even when the orchestrator
        // already exists.
        ParameterStorage.saveApiToken(apiToken)
        ParameterStorage.saveUserIdentifier(userIdentifier)
        // 1. Initialize orchestrator singleton, perform SDK setup
        if (orchestrator == null) {
            val doesCallerHaveUserAttributes = (initOptions?.userAttributes != null)
            orchestrator = TROrchestrator(
                apiToken,
                userIdentifier,
                applicationContext,
                NewOrchestratorPresentationCallback,
                rewardListener,
                sdkReadyListener,
                null,
                errorListener,
                quickQuestionListener,
                doesCallerHaveUserAttributes,
                sdkStateHolder,
            )
        } else {
            // A reused orchestrator gets its presentation handler through resetCallbacks; like the
            // first one, it forwards each configuration to presentationCallback.
            orchestrator?.resetCallbacks(
                ReusedOrchestratorPresentationCallback,
                rewardListener,
                sdkReadyListener,
                null,
                errorListener,
                quickQuestionListener,
            )
        }
    }

    /**
     * [setUserIdentifier] is used to set a custom user identifier.
     *
     * @param userIdentifier A String value used to identify the user in the dashboard.
     */
    fun setUserIdentifier(userIdentifier: String) {
        this.userIdentifier = userIdentifier
        ParameterStorage.saveUserIdentifier(userIdentifier)
        TRHelper.executeOrcaReadyTask("setUserIdentifier", SetUserIdentifierLambda(userIdentifier))
    }

    /**
     * [canShowContentForPlacement] - call this before showing a placement.
     *
     * @param tag Tag for the placement to show. Each tag is unique so there can't be
     * multiple placements with the same tag.
     * @param errorCallback An error callback
     */
    fun canShowContentForPlacement(
        tag: String,
        errorCallback: TRErrorCallback,
    ): Boolean = canShowContentForPlacementPrivate(tag, errorCallback, null)

    /**
     * Any state other than not_started_yet or initialization_failed passes this gate, including
     * initializing. caller appears only in logs, and null is logged as "direct".
     */
    internal fun canShowContentForPlacementPrivate(
        tag: String,
        errorCallback: TRErrorCallback,
        caller: String?,
    ): Boolean {
        if (sdkStateHolder.getState() != SdkState.not_started_yet &&
            sdkStateHolder.getState() != SdkState.initialization_failed
        ) {
            val context = application
            // The online check runs only when an application context is stored. Without one, the
            // check is skipped and the placement lookup decides.
            if (context != null && !ConnectionUtils.isOnline(context)) {
                val networkError = TapErrorCodes.NETWORK_ERROR
                errorCallback.onMinoLinDidError(
                    TRError(
                        networkError.code,
                        networkError.errorMessage(),
                    ),
                )
                LogUtils.e(
                    "TRLog",
                    "canShowContentForPlacement: No internet connection",
                )
                return false
            }
            // getPlacementByTag always returns a placement. An unknown or failed tag is carried as
            // placement.error rather than as null.
            val placement = PlacementStorage.getPlacementByTag(tag)
            val placementError = placement.error
            if (placementError != null) {
                errorCallback.onMinoLinDidError(placementError)
                ShowContentLogger.log(
                    "canShowContentForPlacement",
                    "placement error: ${placement.error}. caller: ${caller ?: "direct"}. placement: $tag.",
                )
                return false
            }
            return true
        }
        // The state name is appended to the error message, for example "<not initialized message>
        // -> [initializing]".
        val notInitializedError = TapErrorCodes.NOT_INITIALIZED
        errorCallback.onMinoLinDidError(
            TRError(
                notInitializedError.code,
                notInitializedError.errorMessage() + " -> [" + sdkStateHolder.getState() + "]",
            ),
        )
        ShowContentLogger.log(
            "canShowContentForPlacement",
            "sdk not ready. caller: ${caller ?: "direct"}. sdk-state: ${sdkStateHolder.getState()}. placement: $tag.",
        )
        return false
    }

    /**
     * [runManualInitialization] sends the user attributes from the init options.
     */
    internal fun runManualInitialization() {
        // User attributes from the init options are sent as a single-quoted JavaScript string
        // literal. Backslashes and single quotes are escaped so a value cannot end the literal and
        // the JSON escapes reach the page: O'Neil becomes O\'Neil.
        if (initOptions?.userAttributes != null) {
            val userAttributes = initOptions?.userAttributes
            val jsonAttributes = userAttributes?.let { JSONObject(it) }
            val userAttributesString = TRDialogUtils.escapeForJs(jsonAttributes.toString())

            LogUtils.internal(
                "TRLog",
                "Sending user attributes: $jsonAttributes",
            )
            orchestrator?.evaluateJavascript(
                "sendUserAttributes('$userAttributesString', ${initOptions?.clearPreviousAttributes ?: false})",
            )
        }
    }

    /**
     * [sendUserAttributes] is used to send custom user attributes.
     *
     * @param userAttributes A HashMap<String, Any> to report arbitrary user attributes. This could include
     *     information such as "age" or "gender".
     * @param clearPreviousAttributes An optional Boolean value to determine if previous user attributes should be cleared.
     *     False by default.
     * @param errorCallback An error callback
     */
    fun sendUserAttributes(
        userAttributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean? = false,
        errorCallback: TRErrorCallback,
    ) {
        val jsonAttributes = JSONObject(userAttributes)

        // Attributes require a user identifier. With an empty identifier, nothing is sent and
        // MISSING_USER_IDENTIFIER is reported instead.
        if (userIdentifier.isEmpty()) {
            val noUserIdentifierError = TapErrorCodes.MISSING_USER_IDENTIFIER
            LogUtils.e(
                "TRLog",
                noUserIdentifierError.errorMessage(),
            )
            errorCallback.onMinoLinDidError(
                TRError(
                    noUserIdentifierError.code,
                    noUserIdentifierError.errorMessage(),
                ),
            )
            return
        }

        // The escaping matches runManualInitialization because the text is embedded between single
        // quotes in the JavaScript call below.
        val userAttributesString = TRDialogUtils.escapeForJs(jsonAttributes.toString())

        LogUtils.internal(
            "TRLog",
            "Sending user attributes: $userAttributesString",
        )

        TRHelper.executeOrcaReadyTask(
            "sendUserAttributes",
            SendUserAttributesLambda(errorCallback, userAttributesString, clearPreviousAttributes),
        )
    }

    /**
     * [showContentForPlacement] is used to show the content of a placement.
     *
     * @param tag Tag for the placement to show. Each tag is unique so there can't be multiple
     * placements with the same tag.
     * @param contentListener A callback that is called when MinoLin content state changes
     * (e.g. open, close)
     * @param customParameters A HashMap<String, Any>, optional key-value data used for additional
     * personalization or targeting.
     * @param errorListener An error callback
     */
    fun showContentForPlacement(
        tag: String,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback,
    ) = showContentForPlacement(
        tag = tag,
        contentCallback = contentListener,
        customParameters = customParameters,
        errorCallback = errorListener,
        optionalParentActivity = null,
    )

    /**
     * [showContentForPlacement] is used to show the content of a placement.
     *
     * @param tag Tag for the placement to show. Each tag is unique so there can't be multiple
     * placements with the same tag.
     * @param contentCallback An optional callback that is called when MinoLin content state
     * changes (e.g. open, close)
     * @param customParameters An optional HashMap<String, Any> used for additional personalization
     * or targeting
     * @param errorCallback An error callback
     * @param optionalParentActivity An optional Activity to link MinoLin's
     * presentations to.
     */
    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorCallback: TRErrorCallback,
        optionalParentActivity: Activity? = null,
    ) {
        // The gate runs synchronously on the caller's thread, so a not-ready or offline state is
        // reported before any background work starts.
        if (!canShowContentForPlacementPrivate(tag, errorCallback, "showContentForPlacement")) return
        // Placement lookup and the orchestrator calls run on the IO dispatcher, off the caller's
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            showContentForPlacementSuspend(tag, errorCallback, contentCallback, optionalParentActivity, customParameters)
        }

    }

    /**
     * [showContentForPlacement] is used to show the content of a placement.
     *
     * @param tag Tag for the placement to show. Each tag is unique so there can't be multiple
     * placements with the same tag.
     * @param application The current app's Application.
     * @param contentListener A callback that is called when MinoLin content state changes (e.g. open,
     * close)
     * @param customParameters A HashMap<String, Any>, optional key-value data used for additional
     * personalization or targeting.
     * @param errorListener An error callback
     */
    @Deprecated(
        message = "No longer need application parameter",
        replaceWith =
        ReplaceWith("showContentForPlacement(tag, contentCallback, customParameters, errorCallback)"),
        level = DeprecationLevel.WARNING,
    )
    fun showContentForPlacement(
        tag: String,
        application: Application,
        contentListener: TRContentCallback? = null,
        customParameters: HashMap<String, Any>? = null,
        errorListener: TRErrorCallback,
    ) {
        // The deprecated application argument is ignored. The stored application context is used
        // instead.
        showContentForPlacement(
            tag,
            contentListener,
            customParameters,
            errorListener,
        ) // do not use the deprecated application
    }

    internal fun setOrchestratorWebViewCallback(webViewCallback: ((webViewState: TRWebViewState) -> Unit)?) {
        orchestrator?.webViewCallback = webViewCallback
    }

    internal fun childWebViewMessage(): Message? = orchestrator?.webViewMessage

    /**
     * WebViews are destroyed before the orchestrator reference is dropped, while they can still be
     * reached.
     */
    fun quitAndCleanup() {
        orchestrator?.dialogWebView?.destroy()
        orchestrator?.surveyWebView?.destroy()
        orchestrator?.orcaWebView?.destroy()

        // drop the orchestrator
        orchestrator = null

        // Unhatch MinoLin as if it had never been initialized
        sdkStateHolder.setState(SdkState.not_started_yet)
        this.initOptions = null
        this.currentPlacement = null
        this.currentOfferConfiguration = null
        this.configurationString = ""
        this.portraitConfiguration = null
        this.landscapeConfiguration = null
        this.orcaCanRespond = false
        this.userIdentifier = ""
        this.activityWeakReference = null

        // unregister lifecycle observers
        application?.let {
            try {
                (it.applicationContext as Application).unregisterActivityLifecycleCallbacks(
                    lifecycleObserver,
                )
                (it.applicationContext as Application).unregisterComponentCallbacks(
                    lifecycleObserver,
                )
            } catch (e: Exception) {
                LogUtils.internal(
                    "TRLog",
                    "Could not unregister lifecycleObserver: $e",
                )
            }
        }
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        } catch (e: Exception) {
            LogUtils.internal(
                "TRLog",
                "Could not remove ProcessLifecycleOwner: $e",
            )
        }

        application = null
        appInForeground = false
        currentPlacement = null
        webviewTypeOpen = WebViewTypeOpen.NONE
    }

    internal fun sdkState(): SdkState = sdkStateHolder.getState()

    internal fun onOrcaCanRespond() {
        // storeTag runs only on the transition from false to true, not on every repeated
        // notification.
        if (orcaCanRespond == false) {
            orchestrator?.apply { storeTag() }
        }
        orcaCanRespond = true
    }

    /**
     * Method to check if the MinoLin SDK has initialized. If called too
     * early, will return false.
     * @return Returns whether or not MinoLin has been successfully initialized.
     */
    fun isReady(): Boolean = sdkStateHolder.getState() == SdkState.initialized

    internal fun isInitializing(): Boolean = sdkStateHolder.getState() == SdkState.initializing

    /**
     * [setSurveysRefreshedListener] sets a listener to be triggered when the surveys data is updated.
     *
     * @param surveysRefreshedListener A listener to be triggered when the surveys data is updated.
     */
    fun setSurveysRefreshedListener(surveysRefreshedListener: TRSurveysRefreshedListener?) {
        // The listener is set only if the orchestrator and its JavaScript interface exist. Before
        // initialization, the listener is silently dropped.
        orchestrator?.trjsInterface?.surveysRefreshedListener = surveysRefreshedListener
    }

    /**
     * [hasSurveysForPlacement] gets a boolean determining if the given placement tag has surveys
     * available.
     *
     * @return A boolean determining if the given placement tag has surveys available.
     */
    fun hasSurveysForPlacement(
        placementTag: String,
        errorListener: TRErrorCallback,
    ): Boolean {
        // Both a failed gate (null) and an empty list count as no surveys.
        val surveys = getSurveysForPlacement(placementTag, errorListener)
        if (surveys == null || surveys.isEmpty()) return false
        return true
    }

    /**
     * [getSurveysForPlacement] returns a list of TRSurvey objects for the given placement tag.
     *
     * @param placementTag Tag for the placement to show. Each tag is unique so there
     * can't be multiple placements with the same tag.
     * @param errorListener An error callback
     * @return A list of TRSurvey objects for the given placement tag.
     */
    fun getSurveysForPlacement(
        placementTag: String,
        errorListener: TRErrorCallback,
    ): List<TRSurvey>? {
        if (!canShowContentForPlacementPrivate(placementTag, errorListener, "getSurveysForPlacement")) {
            return null
        }
        // Fetching the list also records a surveys impression through JavaScript, so calling
        // hasSurveysForPlacement records one as well.
        orchestrator?.evaluateJavascript(
            "onGetSurveysImpression(${JSONObject.quote(placementTag)})",
        )
        // Unlike the other lookups, this one uses the null-returning variant. An unknown tag
        // yields null instead of an error placement.
        return PlacementStorage.getPlacementByTagOrNull(placementTag)?.offer?.surveys?.toList()
    }

    /**
     * [showSurveyForPlacement] is used to show a survey of a placement.
     *
     * @param placementTag Tag for the placement to show. Each tag is unique so there can't be multiple
     * placements with the same tag.
     * @param surveyId The id of the survey to show
     * @param customParameters A HashMap<String, Any>, optional key-value data used for additional
     * personalization or targeting.
     * @param contentListener A callback that is called when MinoLin content state changes
     * (e.g. open, close)
     * @param errorListener An error callback
     */
    fun showSurveyForPlacement(
        placementTag: String,
        surveyId: String,
        customParameters: HashMap<String, Any>? = null,
        contentListener: TRContentCallback? = null,
        errorListener: TRErrorCallback,
    ) {
        // This path skips canShowContentForPlacementPrivate. With no orchestrator, nothing is
        // shown and no callback fires.
        CoroutineScope(Dispatchers.IO).launch {
            showSurveyForPlacementSuspend(placementTag, errorListener, contentListener, customParameters, surveyId)
        }
    }

    /**
     * [getPlacementDetails] returns the details of the given placement tag.
     *
     * @param tag Tag for the placement to show. Each tag is unique so there can't be multiple
     * placements with the same tag.
     * @param errorListener An optional error callback
     * @return The details of the given placement tag.
     */
    fun getPlacementDetails(
        tag: String,
        errorListener: TRErrorCallback? = null,
    ): TRPlacementDetails? {
        // Placement details are read without checking the SDK state. Only a placement error causes
        // a null result.
        val placement = PlacementStorage.getPlacementByTag(tag)
        val placementError = placement.error
        if (placementError != null) {
            errorListener?.onMinoLinDidError(placementError)
            return null
        }
        return placement.placementDetails
    }

    internal fun startTRWebViewActivity() {
        // The intent is kept so a later configuration can be written into an already open wall.
        // NEW_TASK is required because the activity is started from the application context.
        wallWebViewIntent = Intent(application, TRWebViewActivity::class.java)
        wallWebViewIntent?.putExtra("configuration", configurationString)
        wallWebViewIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        application?.startActivity(wallWebViewIntent)
    }

    internal fun startDialogActivity() {
        // With a live activity, the interstitial is drawn inside it. Otherwise a separate
        // TRDialogActivity is launched.
        if (activityIsValid()) {
            val currentActivity = activityWeakReference?.get()
            if (activityWeakReference != null && currentActivity != null) {
                // The callback (onFinished) drops the stored trDialogNonActivity when the dialog really ends.
                trDialogNonActivity = TRDialogNonActivity(ClearTrDialogNonActivity).apply {
                    startFauxActivity(
                        currentActivity,
                        portraitConfiguration,
                        landscapeConfiguration
                    )
                }
            }
        } else {
            interstitialIntent = Intent(application, TRDialogActivity::class.java)
            // Orientation configurations travel as JSON extras. An orientation without a
            // configuration is simply not added.
            portraitConfiguration?.let {
                interstitialIntent!!.putExtra(
                    "portraitConfiguration",
                    json.encodeToString(TRConfiguration.serializer(), it),
                )
            }
            landscapeConfiguration?.let {
                interstitialIntent?.putExtra(
                    "landscapeConfiguration",
                    json.encodeToString(TRConfiguration.serializer(), it),
                )
            }
            interstitialIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application?.startActivity(interstitialIntent)
        }
    }

    /**
     * Presentation runs through staged checks in order. Each stage that cannot show content
     * reports through eventNotSent or the error callback, then stops.
     */
    private fun presentContentWithConfiguration() {
        CoroutineScope(Dispatchers.Main).launch {
            presentContentCoroutine()
        }
    }

    private fun activityIsValid(): Boolean {
        // A destroyed activity counts the same as no activity.
        val activity = activityWeakReference?.get()
        return activity != null && !activity.isDestroyed
    }

    internal fun convertToAny(customParameters: HashMap<String, Any>? = null): Any {
        // The empty string stands for "no custom parameters". Otherwise the map is wrapped as a
        // JSONObject.
        var customParamsObject: Any = ""
        if (customParameters != null) {
            customParamsObject = JSONObject(customParameters)
        }
        return customParamsObject
    }

}
