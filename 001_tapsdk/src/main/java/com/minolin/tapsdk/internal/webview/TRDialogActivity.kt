/*
 * Shows a survey WebView inside a floating Dialog hosted by an Activity whose own content is an
 * empty full-screen FrameLayout. onCreate decodes portrait and landscape TRConfiguration JSON from
 * the launch intent extras and picks one by comparing screen height to width. It hands that to
 * createDialog, which gets the WebView (new, or the one kept in SdkCore when a restore is
 * pending), binds key and touch handlers, and sizes and shows the dialog through configureDialog.
 * The WebView and its orchestrator live in the shared SdkCore.webView; this activity attaches,
 * detaches and, unless a restore is pending, destroys it.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.internal.AdFormat
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.models.configuration.Frame
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.ActivityLogger
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class TRDialogActivity : Activity() {

    /**
     * Set at the start of createDialog; closeActivity and onDestroy check isInitialized because
     * onCreate can fail before it is assigned.
     */
    private lateinit var dialog: Dialog

    /**
     * createDialog sets it to abandon; onBackKeyEvent closes straight away for abandon and shows
     * the confirmation alert for any other value.
     */
    private lateinit var backButtonState: BackButtonState

    /**
     * Only read by configureDialog, and only when animationAllowed is true, to choose gravity and
     * height.
     */
    private var lockedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Unknown keys are skipped, so extra fields in the configuration JSON do not make decoding
     * throw.
     */
    private val json: Json = Json { ignoreUnknownKeys = true }

    private var portraitConfig: TRConfiguration? = null
    private var landscapeConfig: TRConfiguration? = null

    /**
     * Taken from each configuration's frame y in onCreate and passed to ConfigApplier.applyFrame
     * on every configureDialog call.
     */
    private var portraitPadding: Float = 0.0f
    private var landscapePadding: Float = 0.0f

    /**
     * Discards errors until onCreate swaps in logError or the orchestrator's own callback.
     */
    private var errorCallback = TRErrorCallback { ignoreError(it) }

    /**
     * The first ACTION_DOWN on the WebView closes the activity and clears this, so touches still
     * queued do not close it again.
     */
    private var dismissOnTouch = true

    /**
     * True from onSaveInstanceState until onResume or the restoring onCreate/initWebView; while
     * true, initWebView reuses the existing WebView and onDestroy keeps it alive.
     */
    private var restoringState = false

    private var lastMessage: String = ""

    private fun createDialog(
        errorCallback: TRErrorCallback,
        dialogConfig: TRConfiguration?,
    ) {
        dialog = Dialog(this)
        try {
            val webView = initWebView()
            backButtonState = BackButtonStates.abandon
            // The binder gets this activity and the dialog before the WebView is added to it.
            SdkCore.webView?.binder = DialogBinder(this, dialog)
            bindKeyListener(dialog, dialogConfig)
            dialog.addContentView(
                webView,
                buildLayoutParams(webView, dialogConfig)
            )
        } catch (e: Throwable) {
            // Any failure building the WebView or layout ends here, so the dialog is never
            // configured or shown.
            Logger.e("TRDialogActivity.createDialog", "Exception occurred: ", e)
            closeActivity()
            return
        }
        // animationAllowed is false here, so a null config just returns inside configureDialog and
        // is reported below, after the cancel listener is set.
        configureDialog(dialog, dialogConfig, errorCallback, false)
        // Only allowsTouchPassthrough == 1 lets a tap outside cancel the dialog, which then goes
        // through onDialogCancelled.
        if (dialogConfig != null && dialogConfig.view?.allowsTouchPassthrough == 1) {
            dialog.setCanceledOnTouchOutside(true)
        } else {
            dialog.setCanceledOnTouchOutside(false)
        }
        dialog.setOnCancelListener { dialogInterface: DialogInterface -> onDialogCancelled(dialogInterface) }
        // A missing configuration for the current orientation tells the page to close, reports
        // MISSING_ATTRIBUTE and finishes.
        if (dialogConfig == null) {
            SdkCore.webView?.evaluate("closeDialog()")
            val codes = TapErrorCodes.MISSING_ATTRIBUTE
            errorCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
            closeActivity()
            return
        }
        dialog.window?.run {
            setWindowAnimations(R.style.DialogAnimation)
            // With no view alpha the dim amount is 0, so nothing behind the dialog is darkened.
            val alpha = dialogConfig.view?.alpha ?: 0.0f

            setDimAmount(alpha)
            // Inside Window.run, `window` resolves to the Activity's window, so the same dim
            // amount is applied to it as well.
            window.setDimAmount(alpha)
        }
    }

    /**
     * Runs on every cancel, including closeActivity's. Clearing both configs means a later
     * rotation passes null to configureDialog, which then reports MISSING_ATTRIBUTE and closes.
     */
    private fun onDialogCancelled(dialogInterface: DialogInterface) {
        SdkCore.webView?.evaluate("closeDialog()")
        portraitConfig = null
        landscapeConfig = null
    }

    private fun onAbandonModalNegativeButtonClicked() {
        closeActivity()
    }

    private fun onBackKeyEvent(
        dialogInterface: DialogInterface,
        dialogConfig: TRConfiguration?,
        keyCode: Int,
        keyEvent: KeyEvent
    ): Boolean {
        // Only the BACK key's ACTION_UP is handled and marked consumed; its ACTION_DOWN and all
        // other keys return false.
        return if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
            val state = backButtonState
            if (state == BackButtonStates.abandon) {
                closeActivity()
                SdkCore.webView?.evaluate("closeDialog()")
            } else {
                showAbandonDialog(dialogConfig)
            }
            true
        } else {
            false
        }
    }

    /**
     * Asks the page to abandon the survey; the activity stays open.
     */
    private fun onAbandonModalActionButtonClicked() {
        SdkCore.webView?.evaluate("abandonSurvey()")
    }

    private fun onWebViewTouchEvent(view: View, event: MotionEvent): Boolean {
        val orchestrator = SdkCore.webView
        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                // Work is queued through the orchestrator first, then two main-looper posts cancel
                // pending input on the view and close, in that order.
                orchestrator?.post(Runnable {
                    if (dismissOnTouch) {
                        Handler(Looper.getMainLooper()).post {
                            view.cancelPendingInputEvents()
                        }
                        Handler(Looper.getMainLooper()).post {
                            closeActivity()
                            dismissOnTouch = false
                        }
                    }
                })

            }
        }
        // Returning false leaves the touch for the WebView to handle as well.
        return false
    }

    private fun initWebView(): WebView {
        // The WebView must leave any old parent before it can be added to the new dialog.
        detachWebView()
        // A recreated activity reuses the WebView still held by SdkCore and clears the flag.
        if (restoringState) {
            restoringState = false
            return SdkCore.webView?.webView!!
        }

        // A fresh WebView needs the pending window-creation message whose obj is a
        // WebView.WebViewTransport.
        val message = SdkCore.webView?.webViewMessage
        if (message == null || message.obj == null) {
            Logger.e("TRDialogActivity.initWebView", "webViewMessage or its object is null")
            closeActivity()
            // createDialog catches this and returns, so no WebView or dialog is built.
            throw IllegalStateException("webViewMessage or its object is null")
        }

        val orchestrator = SdkCore.webView
        if (orchestrator != null) {
            val webView = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                setBackgroundColor(Color.TRANSPARENT)
            }

            message?.obj?.let {
                message?.run {
                    try {
                        (obj as WebView.WebViewTransport).setWebView(webView)
                        sendToTarget()
                    } catch (e: Throwable) {
                        Logger.e("TRDialogActivity.initWebView", "webView transport failed", e)
                        closeActivity()
                    }
                }
            }
            webView.webViewClient = TRWebViewClient(this)
            // From here on the orchestrator points at the new WebView, so later calls and
            // detach/destroy act on it.
            orchestrator.webView = webView
        }

        // If SdkCore.webView is null the !! throws, and createDialog catches it and closes.
        return SdkCore.webView?.webView!!
    }

    private fun ignoreError(err: TRError) {
        // nothing. to assign a blank callback.
    }

    private fun bindKeyListener(
        dialog: Dialog,
        dialogConfig: TRConfiguration?,
    ) {
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialogInterface: DialogInterface, keyCode: Int, event: KeyEvent ->
            onBackKeyEvent(
                dialogInterface,
                dialogConfig,
                keyCode,
                event
            )
        })
    }

    /**
     * animationAllowed is false from createDialog and true from onConfigurationChanged; only the
     * latter reports and closes for a null config.
     */
    private fun configureDialog(
        dialog: Dialog,
        dialogConfig: TRConfiguration?,
        errCallback: TRErrorCallback,
        animationAllowed: Boolean
    ) {
        if (dialogConfig == null) {
            if (animationAllowed) {
                SdkCore.webView?.evaluate("closeDialog()")
                val codes = TapErrorCodes.MISSING_ATTRIBUTE
                errCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
                closeActivity()
            }
            return
        }
        val dialogFrame: Frame? = dialogConfig.webview?.frame
        val window = dialog.window
        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes, so only the fields set below are changed.
        lp.copyFrom(window?.attributes)

        lp.windowAnimations = R.style.QuickQuestionsAnimation
        val gravity =
            if (lockedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
                animationAllowed) {
                Gravity.BOTTOM or Gravity.START
            } else {
                Gravity.TOP or Gravity.START
            }
        lp.gravity = gravity
        dialogFrame?.let { ConfigApplier.applyFrame(this, it, portraitPadding, landscapePadding) }
        val width = dialogFrame?.width
        // A frame or width that is missing is reported and the method returns before show, leaving
        // the dialog as it was.
        if (dialogFrame == null || width == null) {
            val codes = TapErrorCodes.MISSING_ATTRIBUTE
            errCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
            return
        }
        // Example: width 320 dp at density 2.75 gives 880 px.
        lp.width = dpToPx(width)!!
        val height = dialogFrame.height
        if (height == null) {
            val codes = TapErrorCodes.MISSING_ATTRIBUTE
            errCallback.onMinoLinDidError(TRError(codes.code, codes.errorMessage()))
            return
        }
        val state = lockedOrientation
        lp.height =
            if (state == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || !animationAllowed) {
                dpToPx(dp = height)!!
            } else {
                state
            }
        // A missing x or y places the dialog at offset 0 from the gravity corner.
        lp.x = dpToPx(dp = dialogFrame.x) ?: 0
        lp.y = dpToPx(dp = dialogFrame.y) ?: 0
        window?.apply {
            attributes = lp
            val radius = 20.0f
            setBackgroundDrawable(GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Eight values, an x and y radius for each of the four corners, round every corner
                // by 20 px over a transparent fill.
                cornerRadii = floatArrayOf(
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius,
                    radius
                )
                setColor(Color.TRANSPARENT)
            })
        }

        // Reached only when width and height were both present.
        dialog.show()
        LogConfig.debug("TRLog_DA", "dialog.show()")
    }

    /**
     * Returns the MATCH_PARENT params it just set on the WebView, used by createDialog for
     * addContentView.
     */
    private fun buildLayoutParams(view: WebView, dialogConfig: TRConfiguration?): ViewGroup.LayoutParams? = view.run {
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = true

        // The vertical scrollbar shows only when scrolling == 1; the horizontal one stays enabled.
        val enableScrolling = dialogConfig?.webview?.scrolling == 1
        isVerticalScrollBarEnabled = enableScrolling
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setOnTouchListener { view, event ->
            onWebViewTouchEvent(view, event)
        }

        layoutParams
    }

    /**
     * Uses the system display density; null in gives null out. toInt truncates: 10.3 dp at density
     * 2.0 gives 20.6, so 20.
     */
    private fun dpToPx(dp: Float?): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return dp?.times(density)?.toInt()
    }

    private fun detachWebView() {
        val webView = SdkCore.webView?.webView ?: return

        try {
            (webView.parent as ViewGroup).removeView(webView)
            LogConfig.debug("TRLog_DA", "detachWebView(). removed global webView from parent")
        } catch (ignore: Exception) {
            LogConfig.debug("TRLog_DA", "detachWebView(). global webView does not have parent (ok)")
        }
    }

    private fun showAbandonDialog(dialogConfig: TRConfiguration?) {
        // platform alert dialog theme resource
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        // Title, message and both button labels all come from abandonNavItem; any missing part is
        // passed as null.
        builder.setTitle(dialogConfig?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(dialogConfig?.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(
            dialogConfig?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle)
        { _, _ -> onAbandonModalActionButtonClicked() }
        builder.setNegativeButton(
            dialogConfig?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle)
        { _, _ -> onAbandonModalNegativeButtonClicked() }
        val alertDialog: AlertDialog = builder.create()

        alertDialog.show()

        // The background color is applied only after show and only when a navigation bar exists.
        val nav = dialogConfig?.navigationBar ?: return

        try {
            alertDialog.window?.setBackgroundDrawable(
                ColorDrawable(Color.parseColor(nav.backgroundColor))
            )
        } catch (e: Exception) {
            // A color that parseColor rejects is logged at DEBUG only, and the alert keeps its
            // theme background.
            val message = "showAbandonDialog() could not set background drawable: $e"
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] TRLog_DA", message, null)
            }
        }
    }

    private fun closeActivity() {
        // cancel rather than dismiss, so the cancel listener runs and the page is told
        // closeDialog().
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
            LogConfig.debug("TRLog_DA", "cancel dialog and invisible activity")
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            ActivityLogger.attach("TRLog_DA", this)

            if (savedInstanceState != null) {
                // Must be read before createDialog, because initWebView picks reuse or a new
                // WebView from it.
                restoringState = savedInstanceState.getBoolean("restore", false)
            }

            LogConfig.debug("TRLog_DA", ("onCreate sdkState: ${SdkCore.initState.state}  orcaWebView: ${SdkCore.webView?.orcaWebView}  webViewMessage: ${SdkCore.webView?.webViewMessage?.what}  ${SdkCore.webView?.webViewMessage?.arg1}  ${SdkCore.webView?.webViewMessage?.arg2}  ${SdkCore.webView?.webViewMessage?.obj} "))

            // logError is the fallback; the orchestrator's callback replaces it when present.
            errorCallback = TRErrorCallback { error -> logError(error) }

            SdkCore.webView?.errorCallback?.let { errCallback ->
                if (errCallback != null) {
                    errorCallback = errCallback
                }
            }

            val portraitStr = intent.extras?.getString("portraitConfiguration")
            if (portraitStr != null) {
                LogConfig.info("TRLog_DA", "onCreate. portrait: $portraitStr")
                portraitConfig = json.decodeFromString<TRConfiguration>(portraitStr)
            }

            val landscapeStr = intent.extras?.getString("landscapeConfiguration")
            if (landscapeStr != null) {
                LogConfig.info("TRLog_DA", "onCreate. landscape: $landscapeStr")
                landscapeConfig = json.decodeFromString<TRConfiguration>(landscapeStr)
            }

            // Frame y of each orientation, or 0 when absent, becomes the padding passed to
            // ConfigApplier.
            portraitPadding = portraitConfig?.webview?.frame?.y ?: 0.0f
            landscapePadding = landscapeConfig?.webview?.frame?.y ?: 0.0f

            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels

            // Height >= width counts as portrait, so a square screen uses portraitConfig;
            // 1080x2400 is portrait, 2400x1080 landscape.
            val dialogConfig = when {
                screenHeight >= screenWidth -> {
                    portraitConfig
                }
                else -> {
                    landscapeConfig
                }
            }

            createDialog(errorCallback, dialogConfig)

            // The activity itself shows only this empty full-screen layout behind the dialog.
            val activityLayout = FrameLayout(this)
            val frameLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            activityLayout.layoutParams = frameLayoutParams
            setContentView(activityLayout)

            // After launchDelay (2000 ms), and only if the activity still exists, the first touch
            // reaching this layout removes the listener and finishes the activity.
            activityLayout.postDelayed({
                if (!isDestroyed) {
                    activityLayout.setOnTouchListener { _, _ ->
                        activityLayout.setOnTouchListener(null)
                        finish()
                        false
                    }
                }
            }, launchDelay)

            // onDestroy resets this to NONE.
            SdkCore.webviewTypeOpen = AdFormat.INTERSTITIAL
        } catch (e: Throwable) {
            Logger.e("TRDialogActivity.onCreate", "Exception occurred: ", e)
            closeActivity()
        }
    }

    /**
     * Picks the configuration by the new screen shape and reconfigures with animationAllowed true,
     * so a missing configuration now reports and closes.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogConfig.debug("TRLog_DA", "onConfigurationChanged new -> ${newConfig.orientation}")

        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels

        when {
            screenHeight >= screenWidth -> {
                configureDialog(dialog, portraitConfig, errorCallback, animationAllowed = true)
            }
            else -> {
                // Only on API 33 exactly, a showing dialog is dismissed before the landscape
                // reconfigure; configureDialog shows it again when the frame is complete.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU &&
                        ::dialog.isInitialized && dialog.isShowing
                ) {
                    dialog.dismiss()
                }
                configureDialog(dialog, landscapeConfig, errorCallback, animationAllowed = true)
            }
        }
    }

    override fun onResume() {
        LogConfig.debug("TRLog_DA", "onResume()")
        super.onResume()
        // Back in front without recreation, so a later onDestroy is final again.
        restoringState = false

        // API 34+ uses overrideActivityTransition; older versions use the deprecated call. Both
        // pass 0 to turn off the open animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                0,
                0,
                0,
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }

        // If the shared WebView is gone, for example destroyed by an earlier onDestroy, there is
        // nothing to show, so the activity finishes.
        if (SdkCore.webView?.webView == null) {
            val message = "onResume() orchestrator null.  exit survey wall."
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] TRLog_DA", message, null)
            }
            finish()
        }
    }

    override fun onPause() {
        LogConfig.debug("TRLog_DA", "onPause()")
        super.onPause()
        // Same version split as onResume, turning off the close animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_CLOSE,
                0,
                0,
                0,
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogConfig.debug("TRLog_DA", "onDestroy() restore state: $restoringState")
        if (::dialog.isInitialized && dialog.isShowing) {
            LogConfig.debug("TRLog_DA", "onDestroy dialog was showing, cancel")
            // dismiss skips the cancel listener, so a recreation does not tell the page
            // closeDialog(); cancel does.
            when {
                restoringState -> {
                    dialog.dismiss()
                }
                else -> {
                    dialog.cancel()
                }
            }
        }

        // Always detached, so a recreated activity can add the same WebView to its new dialog.
        detachWebView()

        // For a final close the WebView is destroyed and the reference cleared, so the next launch
        // builds a new one through the window message.
        if (!restoringState) {
            SdkCore.webView?.webView?.let { webView ->
                try {
                    webView.destroy()
                    LogConfig.debug("TRLog_DA", "destroyWebView(). destroyed webView")
                } catch (ex: Exception) {
                    LogConfig.debug("TRLog_DA", ("destroyWebView(). did not destroy webView: $ex"))
                }
            }
            SdkCore.webView?.webView = null
        }
        SdkCore.webviewTypeOpen = AdFormat.NONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogConfig.debug("TRLog_DA", "onSaveInstanceState()")
        outState.putBoolean("restore", true)
        // Covers recreation; if the activity resumes without being recreated, onResume clears the
        // flag.
        restoringState = true
    }

    companion object {
        private var launchCount: Int = 0
            @Synchronized get
            @Synchronized set
        /**
         * Delay in milliseconds before a touch on the activity's own layout can finish it.
         */
        private const val launchDelay = 2000L

        /**
         * Default error callback installed in onCreate; it only writes the error to the debug log.
         */
        private fun logError(err: TRError?) {
            LogConfig.debug("TRLog_DA", "error: $err")
        }
    }
}
