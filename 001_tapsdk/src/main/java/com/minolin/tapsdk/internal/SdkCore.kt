/*
 * Holds the SDK's process-wide state and drives its lifecycle. init moves to the main thread and
 * calls initializeSdk, which stores the callbacks, advances the shared SdkStateHolder, saves the
 * token and user id in the background, and either builds a WebViewController or rewires the
 * existing one. The controller reports back through initErrorCallback and defaultSdkReadyCallback,
 * which end in onInitializationFailed or resumeSdk; each of these stops the "initializationTimer"
 * started by a fresh init. showContent and getSurveys first pass through canShowContent.
 * parseConfiguration stores the orientation configs and then showDialog presents them, either over
 * the current activity or through TRDialogActivity.
 */
package com.minolin.tapsdk.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.state.SdkStateHolder
import com.minolin.tapsdk.internal.storage.ParameterStorage
import com.minolin.tapsdk.internal.storage.PlacementStorage
import com.minolin.tapsdk.internal.utils.EventTracker
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.internal.utils.TRLogger
import com.minolin.tapsdk.internal.webview.NonActivityDialog
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.internal.webview.WebViewController
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

internal object SdkCore {

    /**
     * Weak, so the SDK does not keep a finished activity alive; showDialog uses it only while it
     * is still reachable and not destroyed.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var dialogPresenter: NonActivityDialog? = null
    private var remoteConfig: TRConfiguration? = null
    private var portraitConfig: TRConfiguration? = null
    private var landscapeConfig: TRConfiguration? = null
    private var appContext: Context? = null
    private var webView: WebViewController? = null
    /**
     * Raw config text kept by parseConfiguration and decoded a second time as
     * OfferEventConfiguration when the top-level webview entry is missing.
     */
    private var configJson: String = ""
    var initOptions: TapInitOptions? = null
    var userIdentifier: String = ""
    var errorCallback: TRErrorCallback = TRErrorCallback { }
    var sdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback { }
    /**
     * Once-per-init guard. Each initializeSdk resets it to false, and the first of
     * onInitializationFailed or resumeSdk sets it to true, so failure handling and the timer stop
     * run at most once per init call.
     */
    var initializing = false
    var securityUrlPaths: Array<String>? = null
    var pendingIntent: Intent? = null
    var dialogIntent: Intent? = null

    var placement: TRPlacement? = null

    /**
     * Given to the controller and its bridge instead of the caller's callback, so every failure
     * passes through onInitializationFailed before the caller hears of it.
     */
    val initErrorCallback = TRErrorCallback { error: TRError ->
        onInitializationFailed(error)
    }
    /**
     * Given to the controller instead of the caller's ready callback, so resumeSdk does its
     * one-time setup before forwarding readiness to sdkReadyCallback.
     */
    val defaultSdkReadyCallback = TRSdkReadyCallback {
        resumeSdk()
    }

    private val securityHashes = LinkedHashMap<Any, Any>()

    /**
     * Set by the first notifyWebViewReady and cleared on initialization failure, so a retried
     * initialization reports again.
     */
    private var surveysImpressionReported = false

    /**
     * Ensures the lifecycle observer is added to ProcessLifecycleOwner only once for the life of
     * this object.
     */
    private var dataLaunched = false

    /**
     * Shared with the WebViewController, so the state the controller writes is the same state
     * canShowContent reads.
     */
    private val initState = SdkStateHolder()

    private val appLifecycleObserver = TRAppLifecycleObserver()

    /**
     * ignoreUnknownKeys lets the remote config carry fields the models do not declare without
     * making decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }


    private fun initializeSdk(
        apiToken: String,
        trUserId: String,
        context: Context,
        rewardCallback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback?,
        initOptions: TapInitOptions?,
    ) {


        // Reset first, so the guarded paths in onInitializationFailed and resumeSdk can act again
        // for this call.
        this.initializing = false
        this.initOptions = initOptions
        this.userIdentifier = trUserId
        this.errorCallback = errorCallback
        this.sdkReadyCallback = sdkReadyCallback
        // Example: a second init after success rebinds the callbacks and signals ready at once; a
        // call made while initializing only replaces the stored callbacks above.
        when (initState.state) {
            SdkState.initializing -> {
                // initialization already in progress
            }

            // The controller already exists and is ready, so the new reward and QQ callbacks
            // replace the old ones on both the bridge and the controller before readiness is
            // signalled through resumeSdk.
            SdkState.initialized -> {
                webView?.bridge?.rewardCallback = rewardCallback
                webView?.bindRewardCallback(rewardCallback)
                webView?.bridge?.qqDataCallback = qqDataCallback
                webView?.bindQqDataCallback(qqDataCallback)
                defaultSdkReadyCallback.onMinoLinSdkReady()
                EventTracker.stop("initializationTimer")
            }

            else -> {
                // Covers not_started_yet and initialization_failed: the state is marked
                // initializing and the timer starts; resumeSdk or onInitializationFailed later
                // stops it.
                initState.state = SdkState.initializing
                EventTracker.start(
                    "initializationTimer",
                    InitTimeoutTask
                )
            }
        }
        // The application context is used for storage and the controller, so no activity is held
        // by background work.
        val applicationContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            ParameterStorage.saveParameters(applicationContext, apiToken, trUserId)
        }

        // Read into a local so the null check gives a smart cast; the property itself is a var.
        val webView = this@SdkCore.webView
        if (webView == null) {
            this@SdkCore.webView = WebViewController(
                apiToken = apiToken,
                userIdentifier = trUserId,
                context = applicationContext,
                presentationCallback = PresentationCallback,
                rewardCallback = rewardCallback,
                sdkReadyCallback = defaultSdkReadyCallback,
                errorsCallback = initErrorCallback,
                qqDataCallback = qqDataCallback,
                hasUserAttributes = (this.initOptions?.userAttributes != null),
                initState = initState,
            )
        } else {
            // Existing controller: each of its callbacks is swapped for this call's ones.
            // Presentation goes to ReattachPresentationCallback and any pending contentCallback is
            // dropped.
            webView.presentationCallback = ReattachPresentationCallback
            webView.rewardCallback = rewardCallback
            webView.sdkReadyCallback = defaultSdkReadyCallback
            webView.contentCallback = null
            webView.errorsCallback = initErrorCallback
            webView.qqDataCallback = qqDataCallback
            // The bridge keeps its own callback references, so they must be replaced too, or calls
            // from JavaScript would still reach the old callbacks.
            webView.bridge?.let { bridge ->
                bridge.rewardCallback = rewardCallback
                bridge.presentationCallback = ReattachPresentationCallback
                bridge.eventCallback = webView.eventCallback
                bridge.stateCallback = webView.stateCallback
                bridge.onInitializedCallback = webView.onInitializedCallback
                bridge.errorCallback = initErrorCallback
                bridge.qqDataCallback = qqDataCallback
            }
            // retry a failed initialization with the new callbacks
            if (webView.initState.state == SdkState.initialization_failed) {
                // With an existing web view, initialize(0) runs on the IO dispatcher; otherwise it
                // runs on the current thread, which is the main thread because init always
                // dispatches here.
                if (webView.webView != null) {
                    CoroutineScope(Dispatchers.IO).launch { webView.initialize(0) }
                } else {
                    webView.initialize(0)
                }
            }
        }

    }


    /**
     * Returns false and reports through error when the state is not_started_yet or
     * initialization_failed, when there is no network, or when the stored placement carries an
     * error; otherwise it returns true, including while still initializing.
     */
    internal fun canShowContent(
        placement: String,
        error: TRErrorCallback,
        executor: String?,
    ): Boolean = when (initState.state) {
        SdkState.not_started_yet, SdkState.initialization_failed -> {
            val codes = TapErrorCodes.SDK_NOT_READY
            error.onMinoLinDidError(TRError(codes.code, codes.errorMessage() + " -> [" + initState.state + ']'))
            Logger.log("canShowContentForPlacement", "sdk not ready. caller: ${executor ?: "direct"}. sdk-state: ${initState.state}. placement: $placement.")
            false
        }

        else -> {
            // The connectivity check is skipped while appContext is null, that is, before init has
            // been called.
            appContext?.let {
                if (!NetworkUtils.isConnected(it)) {
                    val codes = TapErrorCodes.NO_INTERNET_CONNECTION
                    error.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
                    if (LogConfig.logLevel == LogLevel.DEBUG) {
                        Log.e("[TR] TRLog", "canShowContentForPlacement: No internet connection")
                    }
                    return false
                }
            }
            val trPlacement = PlacementStorage.getPlacement(placement)
            // A placement error makes let return false; with no error, the elvis operator yields
            // true.
            trPlacement.error?.let {
                error.onMinoLinDidError(it)
                Logger.log("canShowContentForPlacement", "placement error: ${trPlacement.error}. caller: ${executor ?: "direct"}. placement: $placement.")
                false
            } ?: true
        }
    }

    private fun onInitializationFailed(error: TRError) {
        if (!initializing) {
            initializing = true
            initState.state = SdkState.initialization_failed
            surveysImpressionReported = false
            EventTracker.stop("initializationTimer")
            // An error with this code still marks the failure but is not forwarded to the caller.
            if (error.code != -9999999) {
                // The caller's callback is posted to the main thread, whatever thread reported the
                // failure.
                CoroutineScope(Dispatchers.Main).launch { errorCallback.onMinoLinDidError(error) }
            }
        }
    }

    /**
     * The orientation configs are cleared first so values from an earlier config cannot survive.
     * Decoding errors from kotlinx.serialization propagate to the caller.
     */
    fun parseConfiguration(configStr: String) {
        portraitConfig = null
        landscapeConfig = null
        configJson = configStr
        remoteConfig = json.decodeFromString(TRConfiguration.serializer(), configStr)
        if (remoteConfig?.webview == null) {
            json.decodeFromString(OfferEventConfiguration.serializer(), configJson)?.let { ofc ->
                ofc.portrait?.let { portraitConfig = it }
                ofc.landscape?.let { landscapeConfig = it }
            }
        }

        // showDialog is posted to the main thread because it creates views or starts an activity.
        CoroutineScope(Dispatchers.Main).launch { showDialog() }
    }

    /**
     * Prefers an in-process NonActivityDialog over the live activity; if there is none, or it is
     * destroyed, it starts TRDialogActivity with the configs serialized as extras.
     */
    fun showDialog() {
        activityRef?.get()?.let {
            if (!it.isDestroyed) {
                activityRef?.get()?.let { d ->
                    NonActivityDialog(DialogFactory).apply {
                        this.portraitConfig = this@SdkCore.portraitConfig
                        this.landscapeConfig = this@SdkCore.landscapeConfig
                        // The margin is the portrait webview frame's y value, or 0f when any part
                        // of that path is missing.
                        margin = this@SdkCore.portraitConfig?.webview?.frame?.y ?: 0f
                        val landscapeMargin = this@SdkCore.landscapeConfig?.webview?.frame?.y
                        this.activityRef = WeakReference(d)
                        onCreate(d, null)
                        // The presenter is stored after onCreate so SdkCore keeps a reference to
                        // the dialog it is showing.
                        dialogPresenter = this
                    }
                }
                return@showDialog
            }

        }
        // Reached only when no usable activity exists; each call builds a new intent.
        dialogIntent = Intent(appContext, TRDialogActivity::class.java)
        portraitConfig?.let {
            dialogIntent?.putExtra(
                "portraitConfiguration",
                json.encodeToString(TRConfiguration.serializer(), it)
            )
        }
        landscapeConfig?.let {
            dialogIntent?.putExtra(
                "landscapeConfiguration",
                json.encodeToString(TRConfiguration.serializer(), it)
            )
        }
        // NEW_TASK is required because startActivity is called on the application context rather
        // than on an activity.
        dialogIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        appContext?.startActivity(dialogIntent)
    }

    private fun resumeSdk() {
        if (!initializing) {
            initializing = true
            EventTracker.stop("initializationTimer")
        }
        // The lifecycle observer must be added on the main thread, so the registration hops from
        // IO to Main.
        if (!dataLaunched) {
            dataLaunched = true
            CoroutineScope(Dispatchers.IO).launch {
                withContext(Dispatchers.Main) {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
                }
            }
        }
        // Runs on every call, so repeated successful inits each notify the caller.
        CoroutineScope(Dispatchers.Main).launch { sdkReadyCallback.onMinoLinSdkReady() }
    }

    fun init(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback?,
        initOptions: TapInitOptions?,
    ) {
        // Stored before dispatching, so canShowContent can check connectivity even before a posted
        // initializeSdk has run.
        appContext = context.applicationContext
        // On the main thread, setup runs synchronously. From any other thread it is posted, so
        // init returns before setup happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initializeSdk(
                apiToken,
                userIdentifier,
                context.applicationContext,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions
            )
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            initializeSdk(
                apiToken,
                userIdentifier,
                context.applicationContext,
                rewardCallback,
                errorCallback,
                sdkReadyCallback,
                qqDataCallback,
                initOptions
            )
        }
    }

    internal fun showContent(
        tag: String,
        contentCallback: TRContentCallback?,
        placement: HashMap<String, Any>?,
        errorCallback: TRErrorCallback,
        activity: Activity?,
    ) {

            if (!canShowContent(
                placement = tag,
                error = errorCallback,
                executor = "showContentForPlacement"
            )
        ) return
        // activityRef is set inside the coroutine, just before the controller is asked to show
        // content; showDialog reads it later.
        CoroutineScope(Dispatchers.IO).launch {
            activityRef = activity?.let { WeakReference(it) }
            webView?.showContent(tag, contentCallback, errorCallback, placement)
        }

    }

    fun notifyWebViewReady() {
        val web = webView
        if (!surveysImpressionReported && web != null) {
            web.evaluateJs("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
        }
        surveysImpressionReported = true
    }

    internal fun getSurveys(
        placementTag: String,
        errorListener: TRErrorCallback,
    ): List<*>? {
        if (!canShowContent(
                placement = placementTag,
                error = errorListener,
                executor = "getSurveysForPlacement"
            )
        ) return null
        // JSONObject.quote turns the tag into a quoted, escaped string literal before it is put
        // into the script.
        webView?.evaluateJs("onGetSurveysImpression(${JSONObject.quote(placementTag)})")
        // Returns null when no placement has this tag or it has no offer or surveys; otherwise it
        // returns a new list of that placement's surveys.
        return PlacementStorage.placements.firstOrNull { it.tag == placementTag }?.offer?.surveys?.toList()
    }

    fun reportScheduledNotifications(notificationItems: ArrayList<TRNotificationItem>) {
        val js = "reportScheduledNotifications("
        try {
            val notificationsJsonArray = JSONArray(
                json.encodeToString(
                    ListSerializer(TRNotificationItem.serializer()),
                    notificationItems
                )
            )

            val jsonObject = JSONObject()
            jsonObject.put("notifications", notificationsJsonArray)
            // Backslashes are escaped before single quotes so the JSON fits in a single-quoted JS
            // string; the reverse order would double the backslashes added for the quotes.
            webView?.evaluateJs("$js'${jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'")}')")
        } catch (t: Throwable) {
            TRLogger.log(
                fn = "reportScheduledNotifications",
                message = "failed to report scheduled notifications",
                t = t,
            )
        }
    }

    // global states
    var sdkReady: Boolean = false
    var webviewTypeOpen: AdFormat = AdFormat.NONE
}
