/*
 * Hosts the survey wall: a full-screen Activity that shows a WebView owned by the SdkCore.webView
 * orchestrator, under a toolbar styled from a TRConfiguration passed as JSON in the intent.
 * onCreate decodes the configuration, creates or reuses the WebView, builds the toolbar and
 * layout, and records the open ad format. onDestroy undoes this, and it destroys the WebView only
 * when onSaveInstanceState has not marked the instance as being recreated. Back presses, the
 * toolbar's back button and the abandon dialog all branch on wallState: in the exit state they
 * close, and otherwise they ask the user to abandon through a page script. The companion object
 * holds the shared activityDestroyed flag and the static handlers that the views and callbacks
 * call into.
 */
package com.minolin.tapsdk.internal.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.AdFormat
import com.minolin.tapsdk.internal.callback.WebJsInterface
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.notifications.NotificationConfig
import com.minolin.tapsdk.internal.state.AbandonButtonState
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.DeliveryMode
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.storage.FeatureFlags
import com.minolin.tapsdk.internal.storage.ParameterStorage
import com.minolin.tapsdk.internal.utils.ActivityLogger
import com.minolin.tapsdk.internal.utils.DeviceUtils
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.json.Json

class TRWebViewActivity: Activity() {
    /**
     * Set only when the intent carries a "configuration" extra. setupToolbar reads it first, so
     * without the extra the read throws there and onCreate's catch finishes the activity.
     */
    private lateinit var config: TRConfiguration
    private val json = Json {}
    private val logTag = "TRLog_WVA"

    /**
     * Compared against BackButtonStates.EXIT and AbandonButtonState.SURVEY_IN_PROGRESS. It is null
     * until onCreate's setup sets it to EXIT, and any value other than EXIT makes back actions
     * open the abandon dialog.
     */
    private var wallState: BackButtonState? = null
    /**
     * True while this instance is being recreated from saved state. onSaveInstanceState sets it,
     * onCreate reads it back from the bundle, and createWebView and onResume clear it. onDestroy
     * skips destroying the shared WebView while it is true.
     */
    private var restoring = false
    /**
     * Placeholder until onCreate runs; onCreate replaces it with logError, and then with the
     * orchestrator's callback if that has one.
     */
    private var errorCallback: TRErrorCallback = TRErrorCallback { ignoreError(it) }
    /**
     * Typed as Any so the field compiles below API 33. It holds the OnBackInvokedCallback
     * registered in onCreate, so onDestroy can unregister that same instance.
     */
    private var backCallback: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared here and set again in onDestroy, so the shared flag reflects the latest
        // lifecycle call of any instance.
        activityDestroyed = false

        // Initialize back handler for Android 13+ (API 33+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Applies the same rule as onBackPressed through handleBack: finish in the exit state,
            // otherwise show the abandon dialog.
            val callback = OnBackInvokedCallback { handleBack(this) }
            backCallback = callback
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback
            )
        }

        ActivityLogger.register(logTag, this)

        // Picks up the flag written by onSaveInstanceState, so createWebView reuses the WebView
        // that the previous instance kept alive.
        savedInstanceState?.let { restoring = it.getBoolean("restore", false) }
        // The orchestrator's own callback, when present, overrides this local one on the next
        // line.
        errorCallback = TRErrorCallback { logError(this, it) }
        val orchestrator = SdkCore.webView
        orchestrator?.errorCallback?.let { errorCallback = it }

        // Checked before createWebView, so a saved state restored without an orchestrator finishes
        // instead of reaching for a missing WebView.
        if (orchestrator == null) {
            finish()
            return
        }

        val toolbar = Toolbar(this)

        val extras = intent.extras
        if (extras != null && extras.getString("configuration") != null) {
            val configString = extras.getString("configuration")!!
            // kotlinx.serialization throws on malformed JSON or on a missing required field.
            config = json.decodeFromString<TRConfiguration>(configString)
        }

        try {
            // Must run before setupToolbar and applyStyleFromConfig, which both take the WebView
            // it returns. That WebView may be the instance kept alive across recreation.
            val webView = createWebView()
            setupToolbar(toolbar, webView)

            // This is the only assignment of wallState in the class, so back actions start in the
            // exit state.
            wallState = BackButtonStates.EXIT

            // set our activity lifecycle callbacks
            SdkCore.webView?.activityCallbacks = ActivityCallbacks(this)

            // apply style information from the configuration
            applyStyleFromConfig(webView)

            // set up the contentView
            val layout = LinearLayout(this).apply {
               this.orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }

            // handle window insets
            installInsetsListener(layout)

            // The toolbar is added first so it sits above the WebView in the vertical layout.
            layout.addView(toolbar)
            layout.addView(webView)

            setContentView(layout)

            // A missing or unreadable isLargeScreenDevice resource counts as a small screen.
            val isLargeScreen = try {
                resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (_: Throwable) {
                false
            }
            if (!isLargeScreen) {
                // Posted through the WebView so the lock is applied once the view is attached,
                // after onCreate returns.
                if (FeatureFlags.isEnabled("portrait_lock")) {
                    webView.post {
                        // lock the window orientation
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                }
            }

            // Set only after every setup step has succeeded; onDestroy resets it to NONE.
            SdkCore.webviewTypeOpen = AdFormat.SURVEY_WALL
        } catch (e: Throwable) {
            Logger.reportException("TRWebViewActivity.onCreate", "Exception occurred: ", e, null)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Back in front without recreation, so a later onDestroy is final again.
        restoring = false
        // Without an orchestrator or its WebView there is nothing to show, so the activity closes.
        val orch = SdkCore.webView
        val webView = orch?.webView
        if (orch == null || webView == null) {
            if (LogConfig.level == LogLevel.DEBUG) {
                Log.e("[TR] $logTag", "onResume() orchestrator null.  exit survey wall.", null)
            }
            finish()
            return
        }
        // Clears notifications through NotificationConfig now that the wall is in front again.
        NotificationConfig.cancel(this)
    }

    /**
     * Used for back presses before API 33; handleBack applies the same rule for the
     * OnBackInvokedCallback. super is not called, so the default finish never runs outside the
     * exit state.
     */
    override fun onBackPressed() {
        // in the exit state, back simply closes the activity
        if (this.wallState == BackButtonStates.EXIT) {
            finish()
            return
        }

        // otherwise ask the user whether to abandon the survey
        val orchestrator = SdkCore.webView ?: return
        val webView = orchestrator.webView ?: return

        showAbandonDialog(webView)
    }

    override fun onPause() {
        super.onPause()

        // Posts a notification that reopens this activity, but only while a survey is in progress,
        // the feature flag is on and the notification permission is not denied.
        if (wallState == AbandonButtonState.SURVEY_IN_PROGRESS) {
            if (!FeatureFlags.isEnabled("active_survey_notification")){
                return
            }

            try {
                NotificationManagerCompat.from(this)

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_DENIED) {
                    return
                }

                // Cancel any previous active survey notification
                NotificationConfig.cancel(this)

                // SINGLE_TOP delivers the tap to the existing instance when it is on top, instead
                // of stacking a new one.
                val intent = Intent(this, TRWebViewActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Request code 0 with an
                // equal intent yields the same PendingIntent on every pause.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE
                )

                val builder = NotificationCompat.Builder(this, "com.minolin.tapsdk.offers_notification_channel_id")
                    .setSmallIcon(R.drawable.ic_stat_assignment)
                    .setContentTitle("Survey In-progress..")
                    .setContentText("Tap here to return!")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)

                // A fixed id means each notify replaces the earlier notification rather than
                // adding another.
                NotificationManagerCompat
                    .from(this)
                    .notify(3187027, builder.build())
            } catch (_: Throwable) {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityDestroyed = true

        NotificationConfig.cancel(this)

        // Runs the page's close script while the WebView still exists, before it is detached and
        // possibly destroyed below.
        if (wallState == BackButtonStates.EXIT) {
            SdkCore.webView?.executeScript("closeSurveyWall()")
        }

        // unregister back callback for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                backCallback?.let {
                    // The cast holds because onCreate stores only an OnBackInvokedCallback in
                    // backCallback.
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it as OnBackInvokedCallback)
                }
            } catch (_: Throwable) {
                // best effort
            }
        }

        // The WebView is detached in every case, so a WebView kept for recreation has no parent
        // when the next instance adds it to its layout.
        detachAndDestroyWebViewIfNeeded()

        // the webView is kept while the activity is being recreated
        if (!restoring) {
            SdkCore.webView?.webView?.let { webView ->
                try {
                    webView.destroy()
                } catch (_: Exception) {
                }
            }
            // Clearing the reference makes the next createWebView build a fresh WebView instead of
            // reusing a destroyed one.
            SdkCore.webView?.webView = null
        }

        val orch = SdkCore.webView
        // Released whether or not the activity is restoring; the next onCreate installs fresh
        // ActivityCallbacks.
        orch?.activityCallbacks = null
        // The transport message is consumed only in createWebView and is cleared here.
        orch?.let { it.webViewMessage = null }
        SdkCore.webviewTypeOpen = AdFormat.NONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Also called when the activity merely goes to the background. onResume clears restoring
        // in that case, so a later onDestroy is treated as final.
        outState.putBoolean("restore", true)
        restoring = true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // update the rotate button's visibility for the current screen size
        try {
            // Only reached for configuration changes this activity handles itself instead of being
            // recreated. findViewById returns null when setupToolbar added no rotate button, and
            // the catch absorbs the failure that follows.
            findViewById<View>(R.id.tr_rotate_button_id).visibility =
                if (DeviceUtils.isLargeScreen(this)) View.GONE else View.VISIBLE
        } catch (_: Throwable) {}
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // set-up helpers used by onCreate()
    ///////////////////////////////////////////////////////////////////////////////////////////

    private fun setupToolbar(toolbar: Toolbar, webView: WebView) {
        // style the toolbar with the configuration
        val navBar = config.navigationBar ?: return
        // Reached only when navigationBar is set; otherwise the toolbar keeps no title, no styling
        // and none of the buttons below.
        toolbar.title = navBar.title
        // Color.parseColor throws IllegalArgumentException for an unknown color string, and
        // onCreate's catch turns that into finish().
        toolbar.background = ColorDrawable(Color.parseColor(navBar.backgroundColor))

        // back button
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
        toolbar.setNavigationOnClickListener { closeSurvey(this, webView, it) }

        // reload button
        val refreshIcon = ContextCompat.getDrawable(toolbar.context, R.drawable.ic_reload_black_24dp)
        ImageButton(toolbar.context).apply {
            setImageDrawable(refreshIcon)
            setBackgroundColor(Color.TRANSPARENT)
            val toolbarParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END
            )
            // 16dp converted to pixels; for example, density 2.0 gives a 32 px margin.
            toolbarParams.marginEnd = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics
            ).toInt()
            layoutParams = toolbarParams
            setOnClickListener { reloadWebView(this@TRWebViewActivity, webView, it) }
            toolbar.addView(this)
        }

        // rotate button
        val rotateButton = toolbar.context.run {
            val rotateIcon = ContextCompat.getDrawable(this, R.drawable.mobile_devices_rotate)
            rotateIcon?.setTint(Color.BLACK)

            ImageButton(this).apply {
                setImageDrawable(rotateIcon)
                setBackgroundColor(Color.TRANSPARENT)
                val toolbarButtonParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END
                )
                // 28dp converted to pixels; for example, density 2.0 gives 56 px.
                toolbarButtonParams.marginEnd = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 28f, context.resources.displayMetrics
                ).toInt()
                layoutParams = toolbarButtonParams
                setOnClickListener { toggleOrientation(this@TRWebViewActivity, it) }
                // The id lets onConfigurationChanged find this button later.
                id = R.id.tr_rotate_button_id
                toolbar.addView(this)
            }
        }

        val isLargeScreen = try {
            resources.getBoolean(R.bool.isLargeScreenDevice)
        } catch (_: Throwable) {
            false
        }
        // Hidden rather than left out, so onConfigurationChanged can show it again.
        if (isLargeScreen) {
            rotateButton.visibility = View.GONE
        }
    }

    private fun createWebView(): WebView {
        // A WebView reused from a previous instance must leave its old parent before the new
        // layout can add it.
        detachAndDestroyWebViewIfNeeded()

        // Reuse path: the previous instance skipped destroying the WebView because restoring was
        // set. The flag is cleared so a later onDestroy here destroys it. The !! throws if no
        // WebView is stored, and onCreate's catch then finishes.
        if (restoring) {
            restoring = false
            return SdkCore.webView?.webView!!
        }

        val orchestrator = SdkCore.webView
        if (orchestrator != null) {
            val webView = WebView(this).also {
                it.settings.javaScriptEnabled = true
                // DOM storage enables the page's localStorage and sessionStorage; the "Android"
                // bridge below needs JavaScript.
                it.settings.domStorageEnabled = true

                // handle javascript message/events
                it.addJavascriptInterface(WebJsInterface(OfferNavigationCallback(this, it)), "Android")

                // Set the webView in the transport in order to pass it around
                val transportMessage = SdkCore.webView?.webViewMessage
                // WebView multi-window handoff: when a WebViewTransport message is pending on the
                // orchestrator, the new WebView is placed in it and the message is sent. Without a
                // target, an error event is reported instead.
                val transport = transportMessage?.obj as WebView.WebViewTransport?
                transport?.webView = it
                if(transportMessage?.target != null) {
                    transportMessage.sendToTarget()
                } else {
                    val eventDetail = SdkEventDetail("WebViewTransport - Target Was Null", "TRWebViewActivity")
                    SdkCore.webView?.sendEvent(eventDetail, DeliveryMode.ERROR, true)
                }

                // set the client and keep the webView on the orchestrator
                it.webViewClient = SurveyWebViewClient(this)
                // Stored on the orchestrator so it outlives this activity and can be reused when
                // the activity is recreated.
                orchestrator.webView = it
            }
        }
        // Both branches end by returning the orchestrator's WebView.
        return SdkCore.webView?.webView!!
    }

    private fun applyStyleFromConfig(webView: WebView) {
        // Horizontal scrollbars stay enabled; only the vertical one follows the configuration, and
        // it is on only when scrolling equals 1.
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        val scrollingActive = config.webview?.scrolling == 1
        webView.isVerticalScrollBarEnabled = scrollingActive

        // Frame values are in dp and are scaled by the system density: width 300 at density 2.5
        // gives 750 px. A missing width or height fills the parent, and x and y become left and
        // top margins that default to 0.
        val factor = Resources.getSystem().displayMetrics.density
        val frame = config.webview?.frame
        val layoutParams = RelativeLayout.LayoutParams(
            frame?.width?.let { (it * factor).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT,
            frame?.height?.let { (it * factor).toInt() } ?: ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            leftMargin = frame?.x?.let { (it * factor).toInt() } ?: 0
            topMargin = frame?.y?.let { (it * factor).toInt() } ?: 0
        }
        webView.layoutParams = layoutParams

        // make corners rounded if configured
        config.webview?.layer?.let { layer ->
            val drawable = GradientDrawable()
            // Without a cornerRadius, the layer still replaces the background with a plain
            // GradientDrawable.
            layer.cornerRadius?.let { drawable.cornerRadius = it }
            webView.background = drawable
        }
    }

    private fun showAbandonDialog(webView: WebView) {
        // The texts come from abandonNavItem, and any of them is null when the configuration omits
        // it.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)

        builder.setTitle(this.config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(this.config.navigationBar?.abandonNavItem?.abandonModal?.message)

        // Confirming runs the page's abandon script; the negative button only dismisses.
        builder.setPositiveButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle
        ) { d, i -> abandonSurvey(webView, d, i) }

        builder.setNegativeButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle
        ) { d, i -> dismissDialog(d, i) }

        builder.create().apply {
            show()
            // This return leaves showAbandonDialog after the dialog is already shown; without a
            // navigation bar the dialog keeps its theme background.
            val navBar = config.navigationBar ?: return
            val window = window ?: return
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor(navBar.backgroundColor)))
        }
    }

    /**
     * Only detaches the WebView from its parent; destruction happens in onDestroy.
     */
    private fun detachAndDestroyWebViewIfNeeded() {
        val orch = SdkCore.webView
        val webView = orch?.webView

        if (orch == null || webView == null) return
        try {
            // A null parent fails this cast, and the catch treats that as nothing to detach.
            val parent = webView.parent as ViewGroup
            parent.removeView(webView)
        } catch (_: Exception) {
            // the webView has no parent; nothing to detach
        }
    }

    private fun installInsetsListener(layout: LinearLayout) {
        ViewCompat.setOnApplyWindowInsetsListener(layout) { v, windowInsets ->
            handleWindowInsets(this, v, windowInsets)
        }
    }

    companion object {
        /**
         * True before any instance is created and after onDestroy; false from onCreate on.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        var activityDestroyed = true

        private fun handleBack(activity: TRWebViewActivity) {
            val wallState = activity.wallState
            if (wallState == BackButtonStates.EXIT) {
                activity.finish()
                return
            }

            val orchestrator = SdkCore.webView ?: return
            val webView = orchestrator.webView ?: return
            activity.showAbandonDialog(webView)
        }

        // handle window insets
        @Suppress("DEPRECATION")
        private fun handleWindowInsets(activity: TRWebViewActivity, v: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {

            // remember whether the display has a cutout (API 28+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // Stores whether the insets report a display cutout.
                    val hasNotch = windowInsetsCompat.displayCutout != null
                    ParameterStorage.setHasNotch(activity, hasNotch)
                } catch (_: Throwable) {
                }
            }

            // handle edge to edge (API 35+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // Apps targeting API 35+ draw edge to edge, so the system bar sizes become margins
                // on the root layout. For example, a 24 px status bar and a 48 px navigation bar
                // give a top margin of 24 and a bottom margin of 48.
                val systemInsets = windowInsetsCompat.systemWindowInsets
                val lp = (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Set margins for our available space
                    leftMargin = systemInsets.left
                    topMargin = systemInsets.top
                    rightMargin = systemInsets.right
                    bottomMargin = systemInsets.bottom
                }
                // Reassigning layoutParams requests a new layout with the margins, and the insets
                // are then consumed so no child applies them again.
                v.layoutParams = lp
            }

            // consume the system window insets
            return windowInsetsCompat.consumeSystemWindowInsets()
        }

        // close survey, called by our back button
        private fun closeSurvey(activity: TRWebViewActivity, webView: WebView, button: View) {
            // In the exit state only the page's close script runs; this handler does not finish
            // the activity itself.
            val orchestrator = SdkCore.webView

            if (activity.wallState == BackButtonStates.EXIT) {
                orchestrator?.executeScript("closeSurveyWall()")
            } else {
                activity.showAbandonDialog(webView)
                return
            }
        }

        // reload our webView
        private fun reloadWebView(activity: TRWebViewActivity, webView: WebView, button: View) {
            // When the interceptor returns non-null for the current URL, the WebView is not
            // reloaded.
            if (UrlInterceptor.intercept(webView, webView.url) != null) {
                return
            }
            webView.reload()
        }

        // toggle between landscape and portrait for mobile devices only
        private fun toggleOrientation(activity: TRWebViewActivity, button: View) {
            if (DeviceUtils.isLargeScreen(activity))
                return

            // Portrait switches to landscape, and landscape or any other value switches to
            // portrait. This overrides the portrait lock set in onCreate.
            activity.requestedOrientation = when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT ->
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                else ->
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**
         * Error handler used only until onCreate installs another.
         */
        private fun ignoreError(trError: TRError) {
            // nothing
        }

        private fun logError(activity: TRWebViewActivity, trError: TRError) {
        }

        // abandon the survey after user clicks on the abandon dialog
        private fun abandonSurvey(webView: WebView, di: DialogInterface, i: Int) {
            // Without an orchestrator the tap does nothing further; AlertDialog closes the dialog
            // on any button click.
            val orchestrator = SdkCore.webView ?: return
            orchestrator.executeScript("abandonSurvey()", DismissHandler(webView))
        }

        // cancel the abandon dialog
        private fun dismissDialog(di: DialogInterface, l: Int) {
            di.dismiss()
        }
    }
}
