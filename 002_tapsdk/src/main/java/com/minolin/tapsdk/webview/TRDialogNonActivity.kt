/*
 * Shows a page from a pending new-window request in a floating Dialog over a host Activity,
 * without an Activity of its own. startFauxActivity stores a portrait and a landscape
 * configuration and calls onCreate. onCreate opens the dialog, and createDialog builds or reuses
 * the WebView, wires the Back key and orchestrator callbacks, then sizes the window from the
 * configuration's frame. The host forwards its lifecycle calls, and every exit goes through
 * cancel, finish and then onDestroy. The shared WebView is held on
 * MinoLin.orchestrator.dialogWebView. The restore flag, set by onSaveInstanceState, decides
 * whether onDestroy keeps that view for the next onCreate or destroys it and invokes onFinished.
 */
package com.minolin.tapsdk.webview

import android.animation.ValueAnimator
import android.annotation.SuppressLint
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
import android.webkit.WebViewClient

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.utils.DeviceUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import com.minolin.tapsdk.utils.TapErrorCodes

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi

/**
 * Each lifecycle method does its work only for the Activity currently held in the weak reference.
 * onFinished is invoked only from onDestroy, and only when no restore is pending.
 */
@InternalSerializationApi
internal class TRDialogNonActivity(
    private val onFinished: () -> Unit,
) {
    companion object {
        private const val TAG = "TRLog_NDA"
    }

    /**
     * Assigned only in createDialog, so cancel, onDestroy and the API 33 helper check
     * isInitialized before touching it.
     */
    private lateinit var dialog: Dialog
    /**
     * Pixel height from the last UpdateWebViewDimensions state, or -1 if there has been none. Once
     * set, a resize from onConfigurationChanged keeps this height and anchors to the bottom
     * instead of using the frame height.
     */
    var dialogPreviousHeight = -1
    /**
     * Set to ShowCloseButton in configureWebViewCallback and then switched by orchestrator states.
     * It decides whether Back closes the dialog or shows the abandon prompt.
     */
    private lateinit var backButtonState: TRWebViewState
    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null
    /**
     * Frame y values taken in startFauxActivity, before any sizing pass, and handed to
     * TRDialogUtils.adjustFramePosition on every pass.
     */
    private var origPortraitY: Float = 0.0f
    private var origLandscapeY: Float = 0.0f

    /**
     * Replaced in onCreate by a logging callback, or by the orchestrator's placement error
     * callback when one exists.
     */
    @Suppress("PrivatePropertyName")
    private var errorCallback: TRErrorCallback =
        TRErrorCallback { trError -> }

    /**
     * Only the first dimension update is animated; it clears this flag, and later updates set the
     * height directly.
     */
    var doAnimation = true

    /**
     * True between onSaveInstanceState and the recreated onCreate. While it is true, onDestroy
     * dismisses instead of cancelling and keeps the shared WebView, and initWebView returns that
     * view instead of building a new one.
     */
    private var restore = false
    /**
     * Last JavaScript call built from a navigation event; it is also included in the remote log
     * when a touch health check fails.
     */
    var message = ""

    /**
     * A weak reference, so activity() returns null once the Activity is collected, and most
     * methods then do nothing.
     */
    private var activity: WeakReference<Activity>? = null

    private fun activity() : Activity? = activity?.get()

    /**
     * The orientation is read once, at open time; later rotations are handled by
     * onConfigurationChanged.
     */
    private fun openDialog() {
        if (activity() != null) {
            val trConfig =
                if (DeviceUtils.isPortrait()) portraitConfiguration else landscapeConfiguration
            createDialog(errorCallback, trConfig)
        }
    }

    @OptIn(InternalSerializationApi::class)
    private fun createDialog(
        errorCallback: TRErrorCallback,
        dialogConfiguration: TRConfiguration?,
    ) {
        val context = activity()

        if (context != null)
        {
            // Any failure here, including the IllegalStateException thrown by initWebView, is
            // logged and ends the whole dialog through cancel.
            try {
                dialog =
                    Dialog(context)
                // initWebView runs first because it may throw before any listener is attached. The
                // callback then sets backButtonState before the key listener can read it.
                val webView = initWebView()
                configureWebViewCallback(dialog)
                setDialogOnBackPressed(dialog, dialogConfiguration)
                dialog.addContentView(
                    webView,
                    configureWebView(
                        webView,
                        dialogConfiguration,
                    ),
                )
            } catch (e: Throwable) {
                RemoteEventLogger.postEvent(
                    TapConstants.REMOTE_LOG_LEVEL,
                    "TRDialogNonActivity.createDialog",
                    "Exception occurred: ",
                    e
                )
                cancel()
                return
            }

            // With isResize false, a null configuration returns silently here, and the null check
            // below reports it instead. With a valid frame, this call also shows the dialog.
            setDialogDimensions(dialog, dialogConfiguration, errorCallback, false)
            // Only an allowsTouchPassthrough value of exactly 1 lets an outside touch cancel; any
            // other or missing value keeps the dialog open.
            dialog.setCanceledOnTouchOutside(
                dialogConfiguration?.view?.allowsTouchPassthrough == 1,
            ) // passthrough touch

            // Every cancel, from an outside touch, cancel() or onDestroy, asks the page to close
            // and drops both configurations. A later rotation therefore reports a missing
            // attribute.
            dialog.setOnCancelListener {
                MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
                portraitConfiguration = null
                landscapeConfiguration = null
            }

            // Reached only when the configuration is null and the dialog was never shown; it
            // reports MISSING_ATTRIBUTE and cancels.
            if (dialogConfiguration == null) {
                onDialogConfigError(errorCallback)
                return
            }

            val window = dialog.window
            if (window != null) {
                window.setWindowAnimations(R.style.DialogAnimation)
                // A missing alpha means no dimming behind the dialog.
                val dim = dialogConfiguration.view?.alpha ?: 0.0f
                window.setDimAmount(dim)
            }
        }
    }

    /**
     * Tells the page to close, reports MISSING_ATTRIBUTE to the callback, then runs the normal
     * cancel path.
     */
    private fun onDialogConfigError(errorCallback: TRErrorCallback) {
        MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
        val tapErrorCodes = TapErrorCodes.MISSING_ATTRIBUTE
        errorCallback.onMinoLinDidError(
            TRError(tapErrorCodes.code, tapErrorCodes.errorMessage()),
        )
        cancel()
    }

    /**
     * Builds new window attributes from the frame and shows the dialog. isResize is true only when
     * called from onConfigurationChanged.
     */
    private fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: TRErrorCallback,
        isResize: Boolean,
    ) {
        // On the first layout a null configuration is left for createDialog to report; on a resize
        // it is reported here.
        if (webViewConfig == null) {
            if (isResize) onDialogConfigError(errorCallback)
            return
        }

        val frame = webViewConfig.webview?.frame
        val window = dialog.window
        val newAttribs = WindowManager.LayoutParams()
        newAttribs.copyFrom(window?.attributes)

        newAttribs.windowAnimations = R.style.QuickQuestionsAnimation
        // For example, after an update stored a height of 750 and the device rotates, the gravity
        // is BOTTOM|START; on the first layout it is always TOP|START.
        newAttribs.gravity =
            if (dialogPreviousHeight != -1 && isResize) Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START

        // Hands the frame and the original y values to TRDialogUtils.adjustFramePosition before x,
        // y, width and height are read below.
        activity()?.let { if (frame != null) TRDialogUtils.adjustFramePosition(it, frame, origPortraitY, origLandscapeY) }

        // A missing width or height reports an error and cancels before dialog.show(), so the
        // dialog ends instead of staying hidden.
        if (frame == null || frame.width == null) {
            val tapErrorCodes = TapErrorCodes.MISSING_ATTRIBUTE
            errorCallback.onMinoLinDidError(
                TRError(tapErrorCodes.code, tapErrorCodes.errorMessage()),
            )
            cancel()
            return
        }

        // frame.width was checked non-null above, so the !! cannot fail here.
        newAttribs.width = withDensityForCoordinates(frame.width)!!

        if (frame.height == null) {
            val tapErrorCodes = TapErrorCodes.MISSING_ATTRIBUTE
            errorCallback.onMinoLinDidError(
                TRError(tapErrorCodes.code, tapErrorCodes.errorMessage()),
            )
            cancel()
            return
        }

        // A resize after a dimension update keeps the pushed pixel height; otherwise the frame
        // height is converted, for example 200 at density 3.0 gives 600.
        newAttribs.height =
            if (dialogPreviousHeight != -1 && isResize) {
                dialogPreviousHeight
            } else {
                withDensityForCoordinates(frame.height)!!
            }

        // A missing x or y becomes 0, which is the left or top edge under START and TOP gravity.
        newAttribs.x = withDensityForCoordinates(frame.x) ?: 0
        newAttribs.y = withDensityForCoordinates(frame.y) ?: 0

        if (window != null) {
            window.attributes = newAttribs
            window.setBackgroundDrawable(getRoundedCornerDrawable())
        }
        // The dialog is shown only after the attributes and background are set, and only when both
        // width and height are present.
        dialog.show()
        LogUtils.internal(TAG, "dialog.show()")
    }

    // Custom method to create a rounded corner GradientDrawable
    private fun getRoundedCornerDrawable(): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // Set corner radius for all four corners in pixels
        val cornerRadius = 20f
        // The eight values are the horizontal and vertical radius of each of the four corners. The
        // radius is not scaled by density.
        drawable.cornerRadii = FloatArray(8) { cornerRadius }
        // A transparent fill, so only the WebView's content is visible inside the rounded shape.
        drawable.setColor(Color.TRANSPARENT)

        return drawable
    }

    private fun setDialogOnBackPressed(
        dialog: Dialog,
        trConfig: TRConfiguration?,
    ) {
        // Only the release of Back is consumed. Other keys and the Back press return false, so the
        // dialog handles them as usual.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // ShowCloseButton closes both the dialog and the page. Any other state shows the
                // abandon prompt and leaves the dialog open.
                if (backButtonState == TRWebViewState.ShowCloseButton) {
                    cancel()
                    MinoLin.orchestrator?.evaluateJavascript("closeDialog()")
                } else {
                    showAbandonDialog(trConfig)
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Returns the WebView to place in the dialog and stores it on the orchestrator.
     */
    private fun initWebView(): WebView
    {
        // A view can have only one parent, so the shared WebView is first removed from any earlier
        // container before addContentView adds it again.
        detachWebView()

        // After a recreation, the surviving WebView is reused. The !! assumes that onDestroy kept
        // it.
        if (restore)
        {
            restore = false
            return MinoLin.orchestrator!!.dialogWebView!!
        }

        // The pending window-open message. Its obj must be a WebViewTransport that receives the
        // new WebView.
        val webViewMessage = MinoLin.childWebViewMessage()

        if (webViewMessage == null || webViewMessage.obj == null) {
            RemoteEventLogger.postEvent(
                TapConstants.REMOTE_LOG_LEVEL,
                "TRDialogNonActivity.initWebView",
                "webViewMessage or its object is null"
            )

            cancel()
            // createDialog catches this and returns, so no WebView or dialog is built.
            throw IllegalStateException("webViewMessage or its object is null")
        }

        val context = activity()
        val orchestrator = MinoLin.orchestrator

        if (context != null && orchestrator != null)
        {
            val webView = WebView(context)

            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.setBackgroundColor(Color.TRANSPARENT)

            val transport = webViewMessage?.obj

            if (webViewMessage != null && transport != null)
            {
                // Putting the new WebView into the transport and sending the message makes the
                // requesting page load the new window into this view.
                try {
                    (transport as WebView.WebViewTransport).webView = webView
                    webViewMessage.sendToTarget()
                } catch (e: Throwable) {
                    RemoteEventLogger.postEvent(
                        TapConstants.REMOTE_LOG_LEVEL,
                        "TRDialogNonActivity.initWebView",
                        "webView transport failed",
                        e
                    )

                    cancel()
                }
            }

            webView.webViewClient = object : WebViewClient() {
                private fun startActivityForUrl(url: Uri) {
                    val context = activity()
                    if (context != null) {
                        // Matched links open in a separate TRSimpleWebView Activity, not in the
                        // dialog.
                        val intent = Intent(context, TRSimpleWebView::class.java)
                        intent.data = url
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                }

                private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                    // On page finish the error is null, so statusCode interpolates as the text
                    // null in the JavaScript call.
                    val statusCode = error?.errorCode?.toString()
                    val description = TRDialogUtils.escapeForJs(error?.description?.toString())
                    val url = TRDialogUtils.escapeForJs(view?.url)

                    // url and description pass through TRDialogUtils.escapeForJs before being
                    // placed inside single-quoted arguments.
                    message = "handleSurveyWallRedirect('$url', '$description', '$statusCode')"
                    MinoLin.orchestrator?.evaluateJavascript(message)
                }

                // The renderer died, so the shared WebView is removed from its parent and given a
                // plain client so no more events reach this object. It is then destroyed, cleared
                // from the orchestrator, and the dialog is cancelled. Returning true reports the
                // crash as handled.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    try {
                        (view?.parent as ViewGroup).removeView(view)
                    } catch (ignored: Throwable) {
                        // keep going
                    }

                    MinoLin.orchestrator?.dialogWebView?.webViewClient = WebViewClient()
                    MinoLin.orchestrator?.dialogWebView?.destroy()
                    MinoLin.orchestrator?.dialogWebView = null

                    RemoteEventLogger.postEvent(
                        TapConstants.REMOTE_LOG_LEVEL,
                        "TRDialogNonActivity.initWebView",
                        "content webview received onRenderProcessGone from system to reclaim resources.",
                    )

                    cancel()
                    return true
                }

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()

                    // URLs under one fixed legal-page prefix go to a separate Activity. Any other
                    // URL that URLUtil accepts is loaded in this same view.
                    if (url.startsWith("https://www.survey-vendor.example/legal/")) {
                        startActivityForUrl(request.url)
                        return true
                    } else if (URLUtil.isValidUrl(url)) {
                        view.loadUrl(url)
                        return true // loaded here, so the WebView does not load it again
                    }

                    // Returning false lets the WebView handle anything URLUtil rejects.
                    return false
                }

                // Both a finished page and a load error report the current URL to the orchestrator
                // page.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    sendNavigationMessage(view, null)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    sendNavigationMessage(view, error)
                }
            }

            // Stored on the orchestrator so that detach, destroy, restore and the render-crash
            // handler all find the same view.
            orchestrator.dialogWebView = webView
        }

        // If the Activity or orchestrator was null, this returns whatever view is already stored.
        // When there is none, the !! throws and createDialog catches it.
        return MinoLin.orchestrator!!.dialogWebView!!
    }

    private fun configureWebViewCallback(dialog: Dialog) {
        backButtonState = TRWebViewState.ShowCloseButton
        // The orchestrator page drives this dialog through these states: closing it, switching the
        // Back behaviour, or pushing a new height.
        MinoLin.setOrchestratorWebViewCallback { state ->
            if (state is TRWebViewState.CloseWebView) {
                cancel()
            } else if (state == TRWebViewState.ShowAbandonButton) {
                backButtonState = TRWebViewState.ShowAbandonButton
            } else if (state == TRWebViewState.ShowCloseButton) {
                backButtonState = TRWebViewState.ShowCloseButton
            } else if (state is TRWebViewState.UpdateWebViewDimensions) {
                // The window changes are posted to the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // For example, a state height of 250 at density 3.0 gives 750 pixels. That
                    // value is also kept for later rotations.
                    val height = withDensityForCoordinates(state.height)!!
                    dialogPreviousHeight = height

                    val window = dialog.window
                    val attributes = window?.attributes
                    // Bottom gravity keeps the bottom edge in place while the height changes.
                    attributes?.gravity = Gravity.BOTTOM or Gravity.START

                    if (window != null) {
                        window.setAttributes(attributes)
                    }

                    if (doAnimation)
                    {
                        doAnimation = false

                        // The first update animates from the current window height to the new one
                        // over 20 ms. Each frame writes the animated value back to the window.
                        val animValue = attributes?.height ?: 0
                        val anim = ValueAnimator.ofInt(animValue, height)
                        anim.duration = 20
                        anim.addUpdateListener { valueAnimator: ValueAnimator ->
                            if (attributes != null) {
                                attributes.height = (valueAnimator.animatedValue as Int)
                            }
                            if (window == null) return@addUpdateListener
                            window.attributes = attributes
                        }

                        // If the window already has the target height, the window animation style
                        // is set on the attributes before the animator starts.
                        if (attributes?.height == height) attributes?.windowAnimations = R.style.QuickQuestionsAnimation
                        anim.start()

                    } else {

                        // Later updates jump straight to the new height, without animation.
                        if (attributes != null) {
                            attributes.height = height
                        }
                        if (window != null) {
                            window.setAttributes(attributes)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun configureWebView(
        webView: WebView,
        config: TRConfiguration?
    ): ViewGroup.LayoutParams {
        // Both scrollbars are turned on first. The next lines then set only the vertical one from
        // the configuration.
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        // Only a scrolling value of exactly 1 keeps the vertical scrollbar; a missing value hides
        // it.
        val scrolling = config?.webview?.scrolling == 1
        webView.isVerticalScrollBarEnabled = scrolling

        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )

        // Each touch-down asks the orchestrator whether it is healthy. If it is not, the listener
        // is removed so the check does not repeat, the orchestrator is restarted and the dialog is
        // cancelled.
        webView.setOnTouchListener { view, event ->
            val orchestrator = MinoLin.orchestrator

            if (event.action == MotionEvent.ACTION_DOWN && orchestrator != null) {
                // here we check the health of orca whenever the user touches the quick questions.
                // if it's bad, restart the orchestrator. otherwise, keep going.
                orchestrator.checkOrca { isHealthy: Boolean, reason: String ->
                    if (!isHealthy) {
                        view.setOnTouchListener(null)
                        RemoteEventLogger.postEvent(
                            TapConstants.REMOTE_LOG_LEVEL,
                            "TRDialogNonActivity.onTouchListener",
                            "$reason. closing dialog. message: $message",
                            eventName = "orca_revive",
                            stepName =  "revive_attempt"
                        )

                        orchestrator.restart()
                        cancel()
                    }
                }
            }

            // Returning false leaves the touch to the WebView, so the health check never blocks
            // input.
            false
        }

        return webView.layoutParams
    }

    /**
     * Multiplies by the system display density and truncates toward zero; null gives null. For
     * example, 33.3 at density 3.0 gives 99.9, which becomes 99.
     */
    fun withDensityForCoordinates(num: Float?): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return num?.times(density)?.toInt()
    }

    /**
     * Builds the abandon prompt from the configuration's text. The positive button asks the page
     * to abandon the survey; the negative one closes only this prompt.
     */
    private fun showAbandonDialog(config: TRConfiguration?) {
        val context = activity()

        if (context != null) {
            val builder = AlertDialog.Builder(
                context,
                android.R.style.Theme_Material_Light_Dialog,
            )
            builder.setTitle(config?.navigationBar?.abandonNavItem?.title)
            builder.setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
            builder.setPositiveButton(config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) { _, _ ->
                MinoLin.orchestrator?.evaluateJavascript("abandonSurvey()")
            }
            builder.setNegativeButton(config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) { dialog, _ ->
                dialog.dismiss()
            }
            val dialog = builder.create()
            dialog.show()

            // A color string that Color.parseColor rejects throws IllegalArgumentException. It is
            // caught and logged, and the theme background stays.
            val navigationBar = config?.navigationBar
            if (navigationBar != null) {
                try {
                    val dialogWindow = dialog.window
                    if (dialogWindow != null) dialogWindow.setBackgroundDrawable(ColorDrawable(Color.parseColor(navigationBar.backgroundColor)))
                } catch (e: Exception) {
                    LogUtils.e(TAG, "showAbandonDialog() could not set background drawable: $e")
                }
            }
        }
    }

    private fun dismissDialogBeforeResizeOnApi33() {
        // Applies only on API level 33 exactly, and only when the dialog exists and is showing.
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) && ::dialog.isInitialized && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * The common exit path. It can be called before the dialog exists. Cancelling fires the cancel
     * listener, and finish then schedules onDestroy.
     */
    fun cancel() {
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
            LogUtils.internal(TAG, "cancel dialog and invisible activity")
        }
        finish()
    }

    private fun finish() {
        // onDestroy is posted to the main thread, so it runs after the current callback returns.
        // Nothing runs if the Activity has been collected.
        CoroutineScope(Dispatchers.Main).launch {
            activity()?.let { onDestroy(it) }
        }
    }

    /**
     * Destroy errors are only logged; the orchestrator's reference is cleared either way.
     */
    private fun destroyWebView() {
        val webView = MinoLin.orchestrator?.dialogWebView

        if (webView != null) {
            try {
                webView.destroy()
                LogUtils.internal(TAG, "destroyWebView(). destroyed webView")
            } catch (e: Exception) {
                LogUtils.internal(TAG, "destroyWebView(). did not destroy webView: $e")
            }
        }

        MinoLin.orchestrator?.dialogWebView = null
    }

    private fun detachWebView() {
        val webView = MinoLin.orchestrator?.dialogWebView

        if (webView != null) {
            try {
                (webView.parent as ViewGroup).removeView(webView)
                LogUtils.internal(TAG, "detachWebView(). removed global webView from parent")
            } catch (ignored: Exception) {
                LogUtils.internal(TAG, "detachWebView(). global webView does not have parent (ok)")
            }
        }
    }

    fun startFauxActivity(
        activity: Activity, portraitConfiguration: TRConfiguration?,
        landscapeConfiguration: TRConfiguration?
    ) {
        // The configurations and original y values must be stored before onCreate, because
        // openDialog and setDialogDimensions read them.
        this.portraitConfiguration = portraitConfiguration
        this.landscapeConfiguration =  landscapeConfiguration

        this.origPortraitY = portraitConfiguration?.webview?.frame?.y ?: 0.0f
        this.origLandscapeY = landscapeConfiguration?.webview?.frame?.y ?: 0.0f

        this.activity = WeakReference(activity)
        onCreate(activity, null)
    }

    @OptIn(InternalSerializationApi::class)
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        try {
            // A call for a different Activity while one is held is ignored, unless the bundle
            // carries the restore key written by onSaveInstanceState.
            if (activity() != null && activity() != activity && (savedInstanceState == null || !savedInstanceState.containsKey("restore"))) return

            this.activity = WeakReference(activity)

            if (savedInstanceState != null) {
                restore = savedInstanceState.getBoolean("restore", false)
            }

            LogUtils.internal(TAG, "onCreate sdkState: " + MinoLin.sdkState() + "  orcaWebView: " + MinoLin.orchestrator?.orcaWebView +  "  webViewMessage: " + MinoLin.orchestrator?.webViewMessage?.what + "  " + MinoLin.orchestrator?.webViewMessage?.arg1 + "  " + MinoLin.orchestrator?.webViewMessage?.arg2 + "  " + MinoLin.orchestrator?.webViewMessage?.obj + " ")

            // The logging callback is the fallback. The orchestrator's placement callback replaces
            // it when present.
            errorCallback = TRErrorCallback { trError -> LogUtils.internal(TAG, "error: $trError") }

            val placementErrorCallback = MinoLin.orchestrator?.showContentForPlacementErrorCallback
            if (placementErrorCallback != null) {
                errorCallback = placementErrorCallback
            }

            openDialog()
            // The interstitial type is recorded after openDialog, including when openDialog did
            // nothing because the Activity was gone.
            MinoLin.webviewTypeOpen = WebViewTypeOpen.INTERSTITIAL
        } catch (e: Throwable) {
            RemoteEventLogger.postEvent(
                TapConstants.REMOTE_LOG_LEVEL,
                "TRDialogNonActivity.onCreate",
                "Exception occurred: ",
                e
            )

            cancel()
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        if (::dialog.isInitialized && dialog.isShowing) {
            // The dialog is dismissed, not cancelled, so the cancel listener does not fire.
            // setDialogDimensions then shows it again with the new orientation's frame.
            dialog.dismiss()
        }

        LogUtils.internal(TAG, "onConfigurationChanged new -> " + newConfig.orientation)
        if (activity() != null) {
            if (DeviceUtils.isPortrait()) {
                // With isResize true, a configuration that was cleared by an earlier cancel is
                // reported as an error here.
                setDialogDimensions(
                    dialog,
                    portraitConfiguration,
                    errorCallback,
                    true,
                )
            } else {
                dismissDialogBeforeResizeOnApi33()
                setDialogDimensions(
                    dialog,
                    landscapeConfiguration,
                    errorCallback,
                    true,
                )
            }
        }
    }

    /**
     * A resume without recreation means no saved state will be read back, so any pending restore
     * is dropped.
     */
    fun onResume(activity: Activity) {
        if (activity() != null && activity() == activity) {
            LogUtils.internal(TAG, "onResume()")
            // Back in front without being recreated, so the saved state will not be restored.
            restore = false

            // Without an orchestrator or its WebView there is nothing to show, so teardown starts
            // through finish.
            if (MinoLin.orchestrator == null || MinoLin.orchestrator?.dialogWebView == null) {
                // the content webView is gone, so exit the dialog
                LogUtils.e(TAG, "onResume() orchestrator null.  exit interstitial dialog.")
                finish()
            }
        }
    }

    /**
     * Only logs, and only for the held Activity.
     */
    fun onPause(activity: Activity) {
        if (activity() == null || activity() != activity) return
        LogUtils.internal(TAG, "onPause()")
    }

    /**
     * On restore, dismissing avoids the cancel listener, so the page is not told to close and the
     * configurations are kept. The detached WebView then survives for initWebView.
     */
    fun onDestroy(activity: Activity) {
        if (activity() != null && activity() == activity)
        {
            LogUtils.internal(TAG, "onDestroy() restore state: $restore")

            if (::dialog.isInitialized && dialog.isShowing) {
                LogUtils.internal(TAG, "onDestroy dialog was showing, cancel")

                if (restore) {
                    dialog.dismiss()
                } else {
                    dialog.cancel()
                }
            }

            detachWebView()

            if (!restore)
            {
                destroyWebView()
                onFinished.invoke()
            }
        }

        // These two globals are reset on every call, even for an Activity other than the held one.
        MinoLin.webviewTypeOpen = WebViewTypeOpen.NONE
        MinoLin.trDialogNonActivity = null
    }

    /**
     * Writes the restore key that onCreate reads after recreation, and sets restore so the coming
     * onDestroy keeps the WebView.
     */
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        if (activity() == null || activity() != activity) return
        LogUtils.internal(TAG, "onSaveInstanceState()")
        outState.putBoolean("restore", true)
        restore = true
    }
}
