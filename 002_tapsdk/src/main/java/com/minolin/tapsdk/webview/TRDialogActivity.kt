/*
 * Hosts a survey WebView inside a Dialog shown over an invisible, full-screen activity, sized and
 * placed from portrait and landscape TRConfiguration JSON passed in the intent extras. onCreate
 * decodes both configurations and picks one by orientation. It then builds the dialog through
 * createDialog, which gets the WebView from initWebView, registers the orchestrator state
 * callback, wires the back key and finally sizes and shows the window in setDialogDimensions. The
 * WebView is shared through MinoLin.orchestrator.dialogWebView, so this activity detaches, reuses
 * or destroys that global instance depending on the restore flag set in onSaveInstanceState.
 * Orientation changes and UpdateWebViewDimensions states resize the same window, using
 * dialogPreviousHeight and doAnimation as shared state.
 */
package com.minolin.tapsdk.webview

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.utils.ActivityUtils
import com.minolin.tapsdk.utils.DeviceUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapErrorCodes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json

/**
 * The activity's own window only holds an empty layout; everything the user sees is drawn by the
 * dialog field.
 */
@InternalSerializationApi
class TRDialogActivity : Activity() {
    /**
     * Created in createDialog. cancel and onDestroy null-check it, but onConfigurationChanged
     * dereferences it with !!.
     */
    private var dialog: Dialog? = null
    /**
     * Last back-button state reported by the orchestrator callback; it decides whether the back
     * key closes the dialog or shows the abandon prompt.
     */
    private var backButtonState: TRWebViewState? = null
    /**
     * ignoreUnknownKeys lets configuration strings carry extra fields without making
     * decodeFromString throw.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Both configurations are decoded in onCreate and set back to null by the dialog's cancel
     * listener, so later sizing calls see null and report an error.
     */
    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null

    /**
     * Frame y values captured once in onCreate, 0 when the frame or y is missing; they are passed
     * unchanged to adjustFramePosition on every sizing pass.
     */
    private var origPortraitY: Float = 0f
    private var origLandscapeY: Float = 0f

    /**
     * Starts as a no-op. onCreate replaces it with a logging callback, then with the
     * orchestrator's placement error callback when one exists.
     */
    private var errorCallback: TRErrorCallback = TRErrorCallback {
    }

    /**
     * True after onSaveInstanceState, or when a recreated instance reads it from its bundle. In
     * that case initWebView reuses the global WebView and onDestroy keeps it; onResume clears the
     * flag.
     */
    private var restore = false

    /**
     * Holds the last JavaScript call built by sendNavigationMessage; the revive log in the touch
     * listener includes it.
     */
    var message: String = ""

    /**
     * A null configuration for the current orientation is still passed on, so createDialog can
     * report the missing attribute.
     */
    private fun openDialog() {
        val dialogConfiguration = if (DeviceUtils.isPortrait()) portraitConfiguration else landscapeConfiguration
        createDialog(errorCallback, dialogConfiguration)
    }

    /**
     * Pixel height from the latest UpdateWebViewDimensions state. -1 means none has arrived, so
     * resizes use the frame height and top anchoring.
     */
    var dialogPreviousHeight = -1

    /**
     * Builds the dialog in this order: WebView, state callback, back key handling, layout params
     * and content, then sizing and show, cancel behaviour and finally dimming.
     */
    private fun createDialog(errorCallback: TRErrorCallback, dialogConfiguration: TRConfiguration?) {
        dialog = Dialog(this@TRDialogActivity)

        // Any throwable while building, including the IllegalStateException from initWebView, is
        // logged and the activity is cancelled before anything is shown.
        try {
            val webView = initWebView()

            // The callback is registered before the dialog is shown, so state updates that arrive
            // while it appears already reach this dialog.
            configureWebViewCallback(dialog!!)

            setDialogOnBackPressed(dialog!!, dialogConfiguration)

            val params = configureWebView(webView, dialogConfiguration)

            dialog!!.addContentView(webView, params)
        } catch (e: Throwable) {
            RemoteEventLogger.postEvent(
                Log.INFO,
                "TRDialogActivity.createDialog",
                message = "Exception occurred: ",
                throwable = e
            )
            this@TRDialogActivity.cancel()
            return
        }

        // When called with isResize false and a null configuration, this returns without
        // reporting; the null check below reports instead.
        setDialogDimensions(dialog!!, dialogConfiguration, errorCallback, false)

        // allowsTouchPassthrough equal to 1 lets a tap outside cancel the dialog, which runs the
        // cancel listener below.
        if (dialogConfiguration?.view?.allowsTouchPassthrough == 1) {
            dialog!!.setCanceledOnTouchOutside(true)
        } else {
            dialog!!.setCanceledOnTouchOutside(false)
        }
        // Cancelling tells the orchestrator page to run closeDialog() and drops both
        // configurations.
        dialog!!.setOnCancelListener {
            MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
            portraitConfiguration = null
            landscapeConfiguration = null
        }

        // A null configuration is reported here, after setDialogDimensions skipped it silently.
        if (dialogConfiguration == null) {
            onDialogConfigError(errorCallback)
            return
        }

        // The same alpha dims behind both the dialog and the activity window. A missing alpha
        // becomes 0, which means no dimming.
        dialog!!.window?.let { window ->
            window.setWindowAnimations(R.style.DialogAnimation)
            val alpha = dialogConfiguration.view?.alpha ?: 0f
            window.setDimAmount(alpha)
            this@TRDialogActivity.window.setDimAmount(alpha)
        }
    }

    /**
     * Asks the orchestrator page to close, reports MISSING_ATTRIBUTE through the given callback,
     * then cancels the dialog and finishes the activity.
     */
    private fun onDialogConfigError(errorCallback: TRErrorCallback) {
        MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
        val codes = TapErrorCodes.MISSING_ATTRIBUTE
        errorCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
        cancel()
    }

    /**
     * Converts the frame from dp to pixels and shows the dialog. For example, at density 2.0 a
     * frame of 300 x 400 at (10, 20) gives width 600, height 800, x 20, y 40. On a resize after a
     * reported height of 500 px, gravity becomes bottom-start and the height stays at 500.
     */
    private fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean
    ) {
        // On a resize a null configuration is an error that cancels the activity. On first
        // creation createDialog reports it instead.
        if (webViewConfig == null) {
            if (isResize) {
                onDialogConfigError(errorCallback)
            }
            return
        }

        webViewConfig.webview?.frame.let { webViewFrame ->
            dialog.window?.apply {
                // Copying the current attributes keeps any fields not set below at their present
                // values.
                val params = WindowManager.LayoutParams().also {
                    it.copyFrom(this.attributes)
                }

                params.windowAnimations = R.style.QuickQuestionsAnimation

                // Anchor to the bottom once a resized height has been reported
                params.gravity = if (dialogPreviousHeight == -1 || !isResize) {
                    Gravity.TOP or Gravity.START
                } else {
                    Gravity.BOTTOM or Gravity.START
                }

                // Runs before width, height, x and y are read from the same frame object below.
                if (webViewFrame != null) {
                    TRDialogUtils.adjustFramePosition(
                        this@TRDialogActivity,
                        webViewFrame,
                        origPortraitY,
                        origLandscapeY
                    )
                }

                // A missing width or height reports MISSING_ATTRIBUTE, cancels and returns before
                // show(), so the dialog never appears.
                webViewFrame?.width?.let { width ->
                    params.width = withDensityForCoordinates(width)!!

                    webViewFrame.height?.let { height ->
                        // on resize, keep the height reported by UpdateWebViewDimensions
                        // otherwise use the configured frame height
                        params.height = if (dialogPreviousHeight == -1 || !isResize) {
                            withDensityForCoordinates(height)!!
                        } else {
                            dialogPreviousHeight
                        }
                        // A null x or y places the window at 0 on that axis.
                        params.x = withDensityForCoordinates(webViewFrame.x) ?: 0
                        params.y = withDensityForCoordinates(webViewFrame.y) ?: 0
                        // All changes are applied to the window in a single attributes assignment.
                        this.attributes = params
                        this.setBackgroundDrawable(getRoundedCornerDrawable())
                    } ?: run {
                        val codes = TapErrorCodes.MISSING_ATTRIBUTE
                        errorCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
                        this@TRDialogActivity.cancel()
                        return
                    }
                } ?: run {
                    val codes = TapErrorCodes.MISSING_ATTRIBUTE
                    errorCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
                    this@TRDialogActivity.cancel()
                    return
                }
            }
        }
        // Reached only when the configuration and both frame dimensions are present.
        dialog.show()
        LogUtils.internal(TAG, "dialog.show()")
    }

    /**
     * The eight radii are four corners, each with an x and a y radius, all set to 20 px. The fill
     * is transparent, so only the WebView's own content shows.
     */
    private fun getRoundedCornerDrawable(): GradientDrawable {
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.RECTANGLE
        val radii = FloatArray(8)
        for (i in radii.indices) {
            radii[i] = 20f
        }
        gd.cornerRadii = radii
        gd.setColor(Color.TRANSPARENT)
        return gd
    }

    /**
     * Only the back key's ACTION_UP is handled and consumed. The key-down returns false, so one
     * press acts once. The abandon prompt uses the configuration that was passed when the dialog
     * was created.
     */
    private fun setDialogOnBackPressed(dialog: Dialog, trConfig: TRConfiguration?) {
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (backButtonState == TRWebViewState.ShowCloseButton) {
                    this@TRDialogActivity.cancel()
                    MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
                } else {
                    showAbandonDialog(trConfig)
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    /**
     * The global WebView is detached first because a view can have only one parent. On restore it
     * is returned as is. Otherwise a new WebView is created and delivered through the pending
     * child-window message, then stored as the orchestrator's dialogWebView.
     */
    private fun initWebView(): WebView {
        detachWebView()

        // when app is closing, reopening, etc, use global instance
        if (restore) {
            restore = false
            // Throws if the orchestrator or its WebView is null; createDialog catches the
            // exception.
            return MinoLin.orchestrator?.dialogWebView!!
        }

        // This message carries the WebViewTransport from the WebView that asked for a new window;
        // without its obj there is nothing to hand the new WebView to.
        val webViewMessage = MinoLin.childWebViewMessage()
        if (webViewMessage?.obj == null) {
            RemoteEventLogger.postEvent(
                Log.INFO,
                "TRDialogActivity.initWebView",
                message = "webViewMessage or its object is null"
            )

            this@TRDialogActivity.cancel()
            // createDialog catches this and returns, so no WebView or dialog is built.
            throw IllegalStateException("webViewMessage or its object is null")
        }

        // With no orchestrator nothing is created, and the !! on the return line throws into
        // createDialog's catch.
        MinoLin.orchestrator?.let { orchestrator ->
            val webView = WebView(this@TRDialogActivity).apply {
                settings?.apply {
                    this.javaScriptEnabled = true
                    this.domStorageEnabled = true
                }
                this.setBackgroundColor(Color.TRANSPARENT)
                if (webViewMessage != null && webViewMessage.obj != null) {
                    try {
                        (webViewMessage.obj as WebViewTransport).webView = this@apply
                        // Sending the message hands this WebView to the requesting WebView as its
                        // new window.
                        webViewMessage.sendToTarget()
                    } catch (e: Throwable) {
                        RemoteEventLogger.postEvent(
                            Log.INFO,
                            "TRDialogActivity.initWebView",
                            "webView transport failed",
                            throwable = e
                        )

                        // A transport failure cancels the activity, but the WebView is still
                        // stored and returned below.
                        this@TRDialogActivity.cancel()
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                private fun startActivityForUrl(url: Uri) {
                    val trActivityIntent = Intent(this@TRDialogActivity, TRSimpleWebView::class.java).apply {
                        this.data = url
                        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(trActivityIntent)
                }

                // Returning true tells the system the app has handled the loss of the renderer, so
                // the app process is not killed along with it.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // remove the webView from its parent
                    try {
                        view?.parent.apply {
                            (this as ViewGroup).removeView(view)
                        }
                    } catch (_: Throwable) {
                        // the parent may be missing or not a ViewGroup
                    }

                    // Swapping in a plain WebViewClient first means later callbacks no longer
                    // reach this client. The WebView is then destroyed and the global reference
                    // cleared, so onResume sees null and finishes.
                    MinoLin.orchestrator?.dialogWebView?.webViewClient = WebViewClient()
                    MinoLin.orchestrator?.dialogWebView?.destroy()
                    MinoLin.orchestrator?.dialogWebView = null

                    RemoteEventLogger.postEvent(
                        Log.INFO,
                        "TRDialogActivity.initWebView",
                        "content webview received onRenderProcessGone from system to reclaim resources."
                    )

                    // close the dialog since the webView instance is gone
                    this@TRDialogActivity.cancel()

                    return true
                }

                // Legal links open in TRSimpleWebView, other valid URLs load in this webView
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (url.startsWith("https://www.survey-vendor.example/legal/")) { // start internal browser with that URL
                        startActivityForUrl(request.url)
                        return true // URL loading handled by the appSDK
                    }
                    // Valid URLs that are not legal links load in this same WebView. Anything else
                    // returns false and the WebView handles it itself.
                    if (URLUtil.isValidUrl(url)) {
                        view.loadUrl(url)
                        return true // loaded here, so the WebView does not load it again
                    }

                    return false
                }

                // Reports navigation as handleSurveyWallRedirect(url, description, code), with the
                // URL and description escaped for a JavaScript string. With no error the code
                // argument is the text null; an error code of -2 becomes '-2'.
                private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                    val errorCode = error?.errorCode
                    val description = TRDialogUtils.escapeForJs(error?.description?.toString())
                    val failingUrl = TRDialogUtils.escapeForJs(view?.url)
                    message = "handleSurveyWallRedirect('$failingUrl', '$description', '$errorCode')"
                    MinoLin.orchestrator?.evaluateJavascript(message)
                }

                // Every finished page is reported to the orchestrator with no error.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    sendNavigationMessage(view, null)
                }

                // Every load error is reported with its code and description, after the default
                // handling.
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    sendNavigationMessage(view, error)
                }
            }

            orchestrator.dialogWebView = webView
        }
        return MinoLin.orchestrator?.dialogWebView!!
    }

    /**
     * Resets the back state to close, then maps orchestrator states. CloseWebView cancels, the two
     * button states are recorded for the back key, and UpdateWebViewDimensions resizes the dialog
     * window.
     */
    private fun configureWebViewCallback(dialog: Dialog) {
        backButtonState = TRWebViewState.ShowCloseButton
        MinoLin.setOrchestratorWebViewCallback { state: TRWebViewState ->
            when (state) {
                is TRWebViewState.CloseWebView -> {
                    this@TRDialogActivity.cancel()
                }
                TRWebViewState.ShowAbandonButton -> {
                    backButtonState = TRWebViewState.ShowAbandonButton
                }
                TRWebViewState.ShowCloseButton -> {
                    backButtonState = TRWebViewState.ShowCloseButton
                }
                is TRWebViewState.UpdateWebViewDimensions -> {
                    // update the dialog window on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        // The reported height is in dp. For example, 250 at density 3.0 becomes
                        // 750 px and is kept for later orientation resizes.
                        dialogPreviousHeight = withDensityForCoordinates(state.height)!!
                        val window = dialog.window
                        // Bottom-start gravity keeps the bottom edge fixed, so a height change
                        // moves the top edge.
                        val params = window?.attributes?.also { it.gravity = Gravity.BOTTOM or Gravity.START }
                        window?.attributes = params

                        // Only the first update animates, over 20 ms from the current window
                        // height to the new one; every later update sets the height directly.
                        if (doAnimation) {
                            doAnimation = false
                            val start = params?.height ?: 0
                            val end: Int = dialogPreviousHeight
                            ValueAnimator.ofInt(start, end).apply {
                                duration = 20
                                addUpdateListener {
                                    params?.height = it.animatedValue as Int
                                    window?.attributes = params
                                }
                                // Checked before start(), so the window animation style changes
                                // only when the height is already at its target.
                                if (params?.height == end) { // already at the target height
                                    params?.windowAnimations = R.style.QuickQuestionsAnimation
                                }
                                start()
                                LogUtils.internal(
                                    TAG,
                                    "UpdateWebViewDimensions. animations started. dialog window height: ${params?.height} width: ${params?.width} ${params?.x},${params?.y}"
                                )
                            }
                        } else {
                            params?.height = dialogPreviousHeight
                            window?.attributes = params
                            LogUtils.internal(
                                TAG,
                                "UpdateWebViewDimensions. dialog window height: ${params?.height} width: ${params?.width} ${params?.x},${params?.y}"
                            )
                        }
                    }
                }
            }
            return@setOrchestratorWebViewCallback
        }
    }

    /**
     * Stays true until the first UpdateWebViewDimensions state consumes it.
     */
    var doAnimation = true

    /**
     * The vertical scroll bar is shown only when scrolling equals 1. MATCH_PARENT makes the
     * WebView fill the dialog. On each touch-down the orchestrator is checked, and if it is
     * inactive it is restarted and the activity closed. The listener returns false, so touches
     * still reach the page.
     */
    private fun configureWebView(webView: WebView, config: TRConfiguration?): ViewGroup.LayoutParams {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        val scrollingEnabled = config?.webview?.scrolling == 1
        webView.isVerticalScrollBarEnabled = scrollingEnabled

        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.layoutParams = params

        webView.setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                MinoLin.orchestrator?.let { orchestrator ->
                    orchestrator.checkOrca { isActive, reason ->
                        if (!isActive) {
                            // Unset this listener so restart and cancel run only once
                            view.setOnTouchListener(null)

                            RemoteEventLogger.postEvent(
                                Log.INFO,
                                "TRDialogActivity.onTouchListener",
                                "$reason. closing activity. message: $message",
                                null,
                                "orca_revive",
                                "revive_attempt"
                            )

                            orchestrator.restart()
                            this@TRDialogActivity.cancel()
                        }
                    }
                }
            }
            false
        }

        return webView.layoutParams
    }

    /**
     * Uses the system display density and truncates the result. For example, 10.6 dp at density
     * 2.625 gives 27.825, which becomes 27. A null input gives null.
     */
    fun withDensityForCoordinates(num: Float?): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return if (num != null) {
            (num * density).toInt()
        } else {
            null
        }
    }

    /**
     * All texts come from the configuration. The positive button runs abandonSurvey() in the
     * orchestrator page; the negative button only dismisses the prompt. The background colour is
     * applied after show(), and a parse failure is logged, leaving the default background.
     */
    private fun showAbandonDialog(config: TRConfiguration?) {
        val builder = AlertDialog.Builder(this@TRDialogActivity, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(config?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { _, _: Int ->
            MinoLin.orchestrator?.evaluateJavascript("abandonSurvey()")
        }
        builder.setNegativeButton(config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialog, _: Int ->
            dialog.dismiss()
        }
        builder.create().apply {
            show()
            config?.navigationBar?.let { navigationBar ->
                try {
                    val color = Color.parseColor(navigationBar.backgroundColor)
                    window?.setBackgroundDrawable(ColorDrawable(color))
                } catch (e: Exception) {
                    LogUtils.e(TAG, "showAbandonDialog() could not set background drawable: $e")
                }
            }
        }
    }

    /**
     * Runs only on API 33 and only while the dialog is showing; setDialogDimensions shows it again
     * after resizing.
     */
    private fun dismissDialogBeforeResizeOnApi33() {
        dialog?.let { dialog ->
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                if (dialog.isShowing) {
                    // on Android 13 (API 33) dismiss the showing dialog before resizing for landscape
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Cancelling a showing dialog runs its cancel listener (closeDialog() and cleared
     * configurations) before the activity finishes. A dialog that is not showing only finishes the
     * activity.
     */
    fun cancel() {
        dialog?.apply {
            if (this.isShowing) {
                this.cancel()
                LogUtils.internal(TAG, "cancel dialog and invisible activity")
            }
        }

        finish()
    }

    /**
     * API 34 and later use overrideActivityTransition; older versions use
     * overridePendingTransition. Both pass zero animations.
     */
    private fun disableTransitionAnimation(transitionType: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(transitionType, 0, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    /**
     * A failure in destroy() is only logged; the global reference is cleared either way.
     */
    private fun destroyWebView() {
        MinoLin.orchestrator?.dialogWebView?.let {
            try {
                it.destroy()
                LogUtils.internal(TAG, "destroyWebView(). destroyed webView")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "destroyWebView(). did not destroy webView: $e")
            }
        }

        MinoLin.orchestrator?.dialogWebView = null
    }

    /**
     * With no parent the cast throws, which is logged as a normal case. The global reference is
     * left in place.
     */
    private fun detachWebView() {
        MinoLin.orchestrator?.dialogWebView?.let {
            try {
                (it.parent as ViewGroup).removeView(it)
                LogUtils.internal(TAG, "detachWebView(). removed global webView from parent")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "detachWebView(). global webView does not have parent (ok)")
            }
        }
    }

    /**
     * Order matters here. The restore flag is read before openDialog so initWebView can take the
     * reuse path, and the error callback and both configurations are set before the dialog is
     * built. Any throwable, including a failed JSON decode, logs the error and cancels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            ActivityUtils.allowShowFromLockscreen(TAG, this)

            savedInstanceState?.let {
                restore = it.getBoolean("restore", false)
            }

            val orchestrator = MinoLin.orchestrator
            LogUtils.internal(
                TAG,
                "onCreate sdkState: ${MinoLin.sdkState()}" + "  " +
                    "orcaWebView: ${orchestrator?.orcaWebView}" + "  " +
                    "webViewMessage: ${orchestrator?.webViewMessage?.what}" + "  " +
                    "${orchestrator?.webViewMessage?.arg1}" + "  " +
                    "${orchestrator?.webViewMessage?.arg2}" + "  " +
                    "${orchestrator?.webViewMessage?.obj}" + " "
            )

            errorCallback = TRErrorCallback {
                LogUtils.internal(TAG, "error: $it")
            }

            MinoLin.orchestrator?.showContentForPlacementErrorCallback?.let {
                errorCallback = it
            }

            // Read portrait configuration
            intent.extras?.let { bundle ->
                bundle.getString("portraitConfiguration")?.let { portraitConfigString ->
                    LogUtils.internal(TAG, "onCreate. portrait: $portraitConfigString")
                    portraitConfiguration = json.decodeFromString(TRConfiguration.serializer(), portraitConfigString)
                }
            }

            // Read landscape configuration
            intent.extras?.let { bundle ->
                bundle.getString("landscapeConfiguration")?.let { landscapeConfigString ->
                    LogUtils.internal(TAG, "onCreate. landscape: $landscapeConfigString")
                    landscapeConfiguration = json.decodeFromString(TRConfiguration.serializer(), landscapeConfigString)
                }
            }

            origPortraitY = portraitConfiguration?.webview?.frame?.y ?: 0f
            origLandscapeY = landscapeConfiguration?.webview?.frame?.y ?: 0f

            openDialog()

            // A transparent full-screen layout is the activity's only content. After 2000 ms, the
            // first touch on it finishes the activity.
            val invisibleLayout = FrameLayout(this)
            invisibleLayout.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setContentView(invisibleLayout)

            // after a short delay, a touch on the invisible layout finishes the activity
            invisibleLayout.postDelayed({
                // Skips attaching the listener if the activity was destroyed during the delay.
                if (!this.isDestroyed) {
                    invisibleLayout.setOnTouchListener { _, _ ->
                        invisibleLayout.setOnTouchListener(null)
                        finish()
                        false
                    }
                }
            }, 2000)

            MinoLin.webviewTypeOpen = WebViewTypeOpen.INTERSTITIAL
        } catch (e: Throwable) {
            RemoteEventLogger.postEvent(
                Log.INFO,
                "TRDialogActivity.onCreate",
                message = "Exception occurred: ",
                throwable = e
            )

            this@TRDialogActivity.cancel()
            return
        }
    }

    /**
     * The configuration for the new orientation is reapplied as a resize. A reported height keeps
     * bottom anchoring, and a null configuration reports an error and cancels.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        LogUtils.internal(TAG, "onConfigurationChanged new -> ${newConfig.orientation}")

        if (DeviceUtils.isPortrait()) {
            setDialogDimensions(dialog!!, portraitConfiguration, errorCallback, true)
        } else {
            dismissDialogBeforeResizeOnApi33()
            setDialogDimensions(dialog!!, landscapeConfiguration, errorCallback, true)
        }
    }

    /**
     * A resumed activity was not recreated, so restore is cleared. If the global WebView has been
     * destroyed, for example after its render process was lost, there is nothing to show and the
     * activity finishes.
     */
    override fun onResume() {
        LogUtils.internal(TAG, "onResume()")
        super.onResume()
        // Back in front without being recreated, so the saved state will not be restored.
        restore = false
        // disable transition animation when app resumes
        disableTransitionAnimation(OVERRIDE_TRANSITION_OPEN)
        if (MinoLin.orchestrator?.dialogWebView == null) {
            LogUtils.e(TAG, "onResume() orchestrator null.  exit survey wall.")
            finish()
        }
    }

    override fun onPause() {
        LogUtils.internal(TAG, "onPause()")
        super.onPause()
        // disable the transition animation as the app goes to background
        disableTransitionAnimation(OVERRIDE_TRANSITION_CLOSE)
    }

    /**
     * With restore set, dismiss() skips the cancel listener, so closeDialog() is not sent, and the
     * WebView is kept for the recreated instance. Otherwise the dialog is cancelled and the
     * WebView destroyed. Detaching always happens, so the shared WebView does not stay attached to
     * this activity's dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.internal(TAG, "onDestroy() restore state: $restore")

        dialog?.apply {
            if (this.isShowing) {
                LogUtils.internal(TAG, "onDestroy dialog was showing, cancel")
                if (restore) {
                    this.dismiss()
                } else {
                    this.cancel()
                }
            }
        }

        // detach the shared webView from this activity
        detachWebView()

        if (!restore) {
            destroyWebView()
        }

        MinoLin.webviewTypeOpen = WebViewTypeOpen.NONE
    }

    /**
     * The flag is written both to the bundle, for the recreated instance, and to the field, for
     * this instance's onDestroy.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.internal(TAG, "onSaveInstanceState()")
        outState.putBoolean("restore", true)
        restore = true
    }

    companion object {
        private const val TAG = "TRLog_DA"
    }
}
