/*
 * Shows a shared WebView held in SdkCore inside a plain Dialog on an externally supplied Activity,
 * and sizes and places the dialog window from a portrait or landscape TRConfiguration. onCreate
 * stores the activity weakly and picks a config by comparing screen height to width. createDialog
 * then builds the dialog, obtains the WebView, and wires key, cancel and touch handlers, after
 * which configureDialog applies the frame and shows the dialog. onConfigurationChanged reapplies
 * the config for the new orientation, and onDestroy tears down the dialog and, unless a restore
 * was requested, destroys the WebView and invokes onFinished.
 */
package com.minolin.tapsdk.internal.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.AdFormat
import com.minolin.tapsdk.internal.DialogFactory
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class NonActivityDialog(private val onFinished: DialogFactory) {
    lateinit var dialog: Dialog
    /**
     * The value -1 means no earlier height is recorded; while it stays -1, configureDialog always
     * uses the frame height with top gravity.
     */
    private var dialogPreviousHeight = -1
    /**
     * Each new dialog sets this to CLOSE; the back key dismisses only in that state and otherwise
     * opens the abandon prompt.
     */
    lateinit var backButtonState: BackButtonState

    /**
     * Both configs are cleared when the dialog is cancelled, so a later createDialog gets null and
     * reports a missing attribute.
     */
    var portraitConfig: TRConfiguration? = null
    var landscapeConfig: TRConfiguration? = null
    /**
     * Passed to ConfigApplier.applyFrame as both the left and the top margin.
     */
    var margin = 0f
    private var errorCallback: TRErrorCallback = TRErrorCallback { }
    private var doAnimation = true
    /**
     * Taken from the "restore" extra in onCreate; when true, initWebView reuses the existing
     * WebView once, and onDestroy dismisses rather than cancels and keeps the WebView.
     */
    private var restoreState = false
    private var pendingMessage = ""

    /**
     * A weak reference, so once the activity is collected the getter returns null and most methods
     * return early.
     */
    private var activityRef: WeakReference<Activity?>? = null
    val activity: Activity? get() = activityRef?.get()

    /**
     * The dialog is assigned before initWebView, so that dismissAndFinish and BridgeListener see
     * it; any throw, including the IllegalStateException from initWebView, finishes the activity
     * before configureDialog runs.
     */
    private fun createDialog(errorCallback: TRErrorCallback, config: TRConfiguration?) {
        val activity = activity ?: return

        try {
            dialog = Dialog(activity)
            val webView = initWebView()

            backButtonState = BackButtonStates.CLOSE

            SdkCore.webView?.bridgeListener = BridgeListener(this, dialog)

            bindKeyListener(dialog, config)

            dialog.addContentView(webView, createLayoutParams(webView, config))

        } catch (e: Throwable) {
            Logger.log(
                label = "TRDialogNonActivity.createDialog",
                text = "Exception occurred: ",
                e = e
            )
            dismissAndFinish()
            return
        }

        // Passing false makes a null config return silently here, because the null case is
        // reported below instead.
        configureDialog(
            dialog,
            config,
            errorCallback,
            false
        )

        // Touching outside cancels only when allowsTouchPassthrough is exactly 1; the trailing
        // or(false) leaves the value unchanged.
        dialog.setCanceledOnTouchOutside((config?.view?.allowsTouchPassthrough == 1).or(false))
        // Runs for dialog.cancel() calls as well as outside touches, telling the page to close and
        // dropping both configs.
        dialog.setOnCancelListener {
            SdkCore.webView?.sendCommand("closeDialog()")
            portraitConfig = null
            landscapeConfig = null
        }

        if (config == null) {
            SdkCore.webView?.sendCommand("closeDialog()")
            errorCallback.onMinoLinDidError(
                TRError(TapErrorCodes.MISSING_ATTRIBUTE.code, TapErrorCodes.MISSING_ATTRIBUTE.errorMessage())
            )
            dismissAndFinish()
        } else dialog.window?.apply {
            setWindowAnimations(R.style.DialogAnimation)
            setDimAmount(config.view?.alpha ?: 0f)
        }
    }

    /**
     * Copies the current window attributes, then sets gravity, position and size from the frame
     * and shows the dialog. A missing width or height reports an error and returns without
     * showing. When changeHeightForLandScape is true (orientation change), a null config also
     * closes the page and finishes the activity.
     */
    private fun configureDialog(
        dialog: Dialog,
        config: TRConfiguration?,
        errorCallback: TRErrorCallback,
        changeHeightForLandScape: Boolean
    )
    {
        if(config==null){
            if(changeHeightForLandScape) {
                SdkCore.webView?.sendCommand("closeDialog()")
                errorCallback.onMinoLinDidError(
                    TRError(TapErrorCodes.MISSING_ATTRIBUTE.code, TapErrorCodes.MISSING_ATTRIBUTE.errorMessage())
                )
                dismissAndFinish()
            }
            return
        }
        val frame = config.webview?.frame

        val window = dialog.window
        val wlp = window?.attributes
        val params = WindowManager.LayoutParams()

        params.copyFrom(wlp)
        params.windowAnimations = R.style.QuickQuestionsAnimation
        // Bottom-start only after an orientation change with a recorded height; otherwise
        // top-start, so x and y count from the top-left corner.
        params.gravity = if (dialogPreviousHeight != -1 && changeHeightForLandScape)
            Gravity.BOTTOM or Gravity.START else Gravity.TOP or Gravity.START

        activity?.let {
            if (frame != null){
                // Runs only when both an activity and a frame are present, before the frame's
                // width and height are read below.
                ConfigApplier.applyFrame(
                    activity = it,
                    frame = frame,
                    leftMargin = margin,
                    topMargin = margin
                )}
        }

        val width = frame?.width ?: run {
            errorCallback.onMinoLinDidError(
                TRError(TapErrorCodes.MISSING_ATTRIBUTE.code, TapErrorCodes.MISSING_ATTRIBUTE.errorMessage())
            )
            return
        }

        val height = frame.height ?: run {
            errorCallback.onMinoLinDidError(
                TRError(TapErrorCodes.MISSING_ATTRIBUTE.code, TapErrorCodes.MISSING_ATTRIBUTE.errorMessage())
            )
            return
        }

        // The non-null width always converts to a value, e.g. 300 dp at density 2.75 gives 825 px.
        params.width = dpToPx(width)!!

        // Frame height is in dp and gets converted; the dialogPreviousHeight branch is already a pixel
        // value and is not converted.
        params.height =
            if (dialogPreviousHeight == -1 || !changeHeightForLandScape) dpToPx(height)!!
            else dialogPreviousHeight

        // A null x or y places the window at 0 on that axis.
        params.x = dpToPx(frame.x) ?: 0
        params.y = dpToPx(frame.y) ?: 0

        window?.attributes = params
        // Eight values give a radius pair for each of the four corners, so every corner is rounded
        // by 20 px on a transparent fill.
        window?.setBackgroundDrawable(GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE

            cornerRadii = floatArrayOf(20f, 20f, 20f, 20f, 20f, 20f, 20f, 20f)
            setColor(Color.TRANSPARENT)
        })

        // Also re-shows the dialog after onConfigurationChanged has dismissed it.
        dialog.show()
        Logger.info("dialog.show()")
    }

    private fun bindKeyListener(dialog: Dialog, config: TRConfiguration?) {
        // Only ACTION_UP of the back key is handled, so one press acts once; returning true
        // consumes it and other keys fall through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (backButtonState == BackButtonStates.CLOSE) {
                    dismissAndFinish()
                    SdkCore.webView?.sendCommand("closeDialog()")
                } else showAbandonDialog(config)
                true
            } else false
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(): WebView {
        detachWebView()

        if (restoreState) {
            // The restore flag is cleared before returning, so only the next dialog reuses the old
            // WebView.
            restoreState = false
            return SdkCore.webView!!.webView!!
        }

        val webViewMessage = SdkCore.webView?.webViewMessage

        if ((webViewMessage == null) || (webViewMessage.obj == null)) {
            Logger.log(
                label = "TRDialogNonActivity.initWebView",
                text = "webViewMessage or its object is null"
            )
            dismissAndFinish()
            // createDialog catches this and returns, so no WebView or dialog is built.
            throw IllegalStateException("webViewMessage or its object is null")
        }

        val act = activity ?: return SdkCore.webView!!.webView!!
        val core = SdkCore.webView ?: return SdkCore.webView!!.webView!!

        // Replaces SdkCore's WebView with one created on the activity's context.
        SdkCore.webView!!.webView = WebView(act).apply {

            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(Color.TRANSPARENT)

            val transport = webViewMessage?.obj
            if (transport != null) {
                try {
                    (transport as WebViewTransport).webView = this
                    // Sending the message after setting the transport's WebView lets the
                    // requesting WebView load the new window into this view.
                    webViewMessage?.sendToTarget()
                } catch (e: Throwable) {
                    Logger.log(
                        label = "TRDialogNonActivity.initWebView",
                        text = "webView transport failed",
                        e = e
                    )
                    dismissAndFinish()
                }
            }

            webViewClient = DialogWebViewClient(this@NonActivityDialog)
        }

        // core is the same SdkCore.webView object, so this returns the WebView created above.
        return core.webView!!
    }

    private fun createLayoutParams(
        view: WebView,
        config: TRConfiguration?
    ): ViewGroup.LayoutParams? {

        view.isVerticalScrollBarEnabled = true
        view.isHorizontalScrollBarEnabled = true

        val webviewConfig = config?.webview
        // Horizontal scrolling stays enabled; vertical scrolling is enabled only when scrolling
        // equals 1.
        view.isVerticalScrollBarEnabled = webviewConfig?.scrolling == 1

        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Posts a TouchListener on each ACTION_DOWN; returning false lets the WebView still
        // process the touch.
        view.setOnTouchListener { touchedView, motionEvent ->
            val core = SdkCore.webView
            if ((motionEvent.action == MotionEvent.ACTION_DOWN) && (core != null)) {
                core.post(
                    TouchListener(
                        touchedView,
                        this,
                        core
                    )
                )
            }
            false
        }

        return view.layoutParams
    }

    /**
     * Titles and button labels come from abandonNavItem. The positive button sends abandonSurvey()
     * to the page, and the negative one dismisses the dialog and finishes the activity.
     */
    fun showAbandonDialog(config: TRConfiguration?) {
        val context = activity ?: return

        val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(config?.navigationBar?.abandonNavItem?.title)
        builder.setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
        builder.setPositiveButton(config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle) {
                _, _ ->
            SdkCore.webView?.sendCommand("abandonSurvey()")
        }

        builder.setNegativeButton(config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle) {
                _, _ -> dismissAndFinish()
        }

        val alertDialog = builder.create()
        alertDialog.show()

        // The background is set after show(); a color string that Color.parseColor rejects is
        // logged, and the default background stays.
        val navBar = config?.navigationBar ?: return
        try {
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor(navBar.backgroundColor)))
        } catch (e: Exception) {
            Logger.error("showAbandonDialog() could not set background drawable: $e")
        }
    }

    fun dismissAndFinish() {
        // The isInitialized check covers calls made before createDialog assigned the dialog, for
        // example from onCreate's catch block.
        if (::dialog.isInitialized && dialog.isShowing) {
            dialog.cancel()
            Logger.info("cancel dialog and invisible activity")
        }
        // Finishing is dispatched to the main thread, and the activity is read when the coroutine
        // runs.
        CoroutineScope(Dispatchers.Main).launch {
            activity?.finish()
        }
    }

    fun onCreate(activity: Activity, intent: Bundle?) {
        try {
            with(this.activity) {
                // A second, different activity is ignored unless its bundle has a "restore" key,
                // and then the reference moves to it.
                if (this != null && this != activity && (intent?.containsKey("restore") != true))
                    return
            }

            activityRef = WeakReference(activity)
            if (intent != null) restoreState = intent.getBoolean("restore", false)

            Logger.info(
                "onCreate sdkState: ${SdkCore.initState.state}  " +
                        "orcaWebView: ${SdkCore.webView?.orcaWebView}  " +
                        "webViewMessage: ${SdkCore.webView?.webViewMessage?.what}  " +
                        "${SdkCore.webView?.webViewMessage?.arg1}  " +
                        "${SdkCore.webView?.webViewMessage?.arg2}  " +
                        "${SdkCore.webView?.webViewMessage?.obj} "
            )

            // Without an SdkCore callback, errors are only logged.
            errorCallback = SdkCore.webView?.errorCallback ?: TRErrorCallback { logError(it) }

            this.activity?.let {

                // A square screen counts as portrait; e.g. 1080×2400 picks portraitConfig.
                val isPortrait = Resources.getSystem()
                    .displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels

                createDialog(errorCallback, if (isPortrait) portraitConfig else landscapeConfig)
            }

            SdkCore.webviewTypeOpen = AdFormat.INTERSTITIAL

        } catch (e: Throwable) {
            Logger.log(
                label = "TRDialogNonActivity.onCreate",
                text = "Exception occurred: ",
                e = e
            )

            dismissAndFinish()
        }
    }

    private fun logError(error: TRError) =
        Logger.info("error: $error")

    fun onConfigurationChanged(newConfig: Configuration) {
        // dismiss() rather than cancel() keeps the cancel listener from firing, so both configs
        // survive for reuse.
        if (::dialog.isInitialized && dialog.isShowing) dialog.dismiss()

        Logger.info("onConfigurationChanged new -> ${newConfig.orientation}")

        activity?.let {

            if (Resources.getSystem().displayMetrics.heightPixels
                >= Resources.getSystem().displayMetrics.widthPixels
            ) {
                configureDialog(dialog, portraitConfig, errorCallback, true)
            } else {

                // On API level 33 only, the dialog is checked and dismissed again before the
                // landscape config is applied.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU
                    && this::dialog.isInitialized
                    && dialog.isShowing
                ) dialog.dismiss()

                configureDialog(dialog, landscapeConfig, errorCallback, true)
            }
        }
    }

    fun onDestroy(activity: Activity) {
        // Only the stored activity triggers teardown. A restore dismisses and keeps the WebView
        // for the next activity; otherwise cancel notifies the page, then the WebView is
        // destroyed, its reference cleared and onFinished invoked.
        if (this.activity == activity) {
            Logger.info("onDestroy() restore state: $restoreState")

            if (this::dialog.isInitialized && dialog.isShowing) {
                Logger.info("onDestroy dialog was showing, cancel")
                if (restoreState) dialog.dismiss()
                else dialog.cancel()
            }

            detachWebView()

            if (!restoreState) {
                val webView = SdkCore.webView?.webView

                if (webView != null) {
                    try {
                        webView.destroy()
                        Logger.info("destroyWebView(). destroyed webView")
                    } catch (e: Exception) {
                        Logger.info("destroyWebView(). did not destroy webView: $e")
                    }
                }

                SdkCore.webView?.webView = null
                onFinished()
            }
        }

        // These resets run for any activity, including one ignored by onCreate.
        SdkCore.webviewTypeOpen = AdFormat.NONE
        SdkCore.dialogPresenter = null
    }

}

/**
 * Multiplies by the system density and truncates toward zero; e.g. 10.7 dp at density 2 gives 21
 * px, and null input gives null.
 */
private fun dpToPx(f: Float?): Int? {
    val density = Resources.getSystem().displayMetrics.density
    return f?.times(density)?.toInt()
}

private fun detachWebView() {

    val webView = SdkCore.webView?.webView ?: return

    try {
        (webView.parent as ViewGroup).removeView(webView)
        Logger.info("detachWebView(). removed global webView from parent")
    } catch (e: Exception) {
        Logger.info("detachWebView(). global webView does not have parent (ok)")
    }
}
