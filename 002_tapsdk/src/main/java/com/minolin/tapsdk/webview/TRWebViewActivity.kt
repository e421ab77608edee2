/*
 * Shows a survey wall in a full-screen activity around a WebView kept on the shared orchestrator,
 * so that one WebView can outlive a recreated activity. onCreate decodes the JSON configuration
 * from the intent, gets or builds the WebView, and adds a toolbar with back, reload and rotate
 * controls. It stacks the toolbar and WebView in a vertical container and locks phones to
 * portrait. Page script drives the back behaviour through the orchestrator's state callback, and
 * each page load or load error is reported back to the page. Navigations whose URL contains a
 * configured security path are loaded again with a token and timestamp query. The restore flag,
 * shared by onSaveInstanceState, onResume and onDestroy, decides whether the WebView is destroyed
 * or kept for the next instance.
 */
package com.minolin.tapsdk.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toolbar
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRSurveyInterface
import com.minolin.tapsdk.models.configuration.TRConfiguration
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import com.minolin.tapsdk.state.TRWebViewState
import com.minolin.tapsdk.storage.ParameterStorage
import com.minolin.tapsdk.utils.ActivityUtils
import com.minolin.tapsdk.utils.DeviceUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

@InternalSerializationApi
class TRWebViewActivity : Activity() {

    /**
     * Set only by setupConfig from the "configuration" extra. If that extra is absent it stays
     * uninitialized, and any later read throws UninitializedPropertyAccessException.
     */
    private lateinit var config: TRConfiguration
    /**
     * The back behaviour the page last asked for. It is null until configureWebViewCallback sets
     * ShowCloseButton, and after that it follows the page's state messages.
     */
    private var backButtonState: TRWebViewState? = null
    /**
     * ignoreUnknownKeys lets the configuration JSON carry fields that TRConfiguration does not
     * declare, without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Set when the activity state is saved, cleared when the activity resumes. A restored activity
     * reuses the orchestrator's existing WebView instead of creating a new one, and the WebView is
     * not destroyed in onDestroy while this is set.
     */
    private var restore: Boolean = false

    /**
     * Replaced in onCreate, first by a logging callback and then by the orchestrator's placement
     * error callback when one exists.
     */
    private var errorCallback: TRErrorCallback =
        TRErrorCallback { /* Default. Do nothing. */ }

    private val TAG = "TRLog_WVA"

    /**
     * Shared by the Android 13+ back callback and the older onBackPressed path. In the close state
     * it finishes, and onDestroy then calls closeSurveyWall() in the page. Otherwise it asks for
     * confirmation through the abandon dialog, and it does nothing if the orchestrator holds no
     * WebView.
     */
    private fun onBackPress() {
        LogUtils.internal(TAG,"---- Received onBackPress ----")
        if (backButtonState == TRWebViewState.ShowCloseButton) {
            finish()
        } else {
            MinoLin.orchestrator?.surveyWebView?.let {
                showAbandonDialog(it)
            }
        }
    }

    /**
     * Typed as Any so the field can exist on API levels without OnBackInvokedCallback. It is only
     * cast and used behind TIRAMISU checks.
     */
    private var onBackPressedCallback: Any? = null

    /**
     * Records whether the window reports a display cutout. This runs only on Android P and above,
     * where displayCutout is available, and a storage failure is swallowed so inset handling goes
     * on.
     */
    private fun checkHasNotch(windowInsets: WindowInsetsCompat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ParameterStorage.saveHasNotch(
                    this,
                    windowInsets.displayCutout != null
                )
            } catch (t: Throwable) { }
        }
    }

    /**
     * Applies the system bar insets as margins on Android 15 and above devices,
     * where content is drawn edge-to-edge.
     */
    private fun adjustEdgeToEdgeMargins(view: View) {
        // Returning CONSUMED stops the insets from reaching the toolbar and WebView, so only the
        // container is offset. For example, a 63px status bar and a 126px navigation bar on
        // Android 15 give topMargin 63 and bottomMargin 126; on older versions no margins are set.
        ViewCompat.setOnApplyWindowInsetsListener(view) { view: View, windowInsets: WindowInsetsCompat ->
            checkHasNotch(windowInsets)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = insets.top
                    leftMargin = insets.left
                    bottomMargin = insets.bottom
                    rightMargin = insets.right
                }
            }
            WindowInsetsCompat.CONSUMED
        }
    }

    /**
     * Returns early without touching config when the intent has no extras or no configuration
     * string.
     */
    private fun setupConfig() {
        val configurationStr = intent.extras?.getString("configuration")
        val bundle = intent.extras
        if (bundle == null || configurationStr == null) {
            return
        }
        // The serializer is looked up from the declared type of config, TRConfiguration. Malformed
        // JSON throws from here.
        config = json.decodeFromString(json.serializersModule.serializer(), configurationStr)
    }

    /**
     * Reloads the current page, unless the url was loaded again with a security token.
     */
    private fun pageReloadCallback(webView: WebView) {
        // didLoadUrlWithToken may itself load the token-bearing URL, and a plain reload then runs
        // only when it did not, so the page is not loaded twice. A null result, meaning no match,
        // no token or a caught error, also falls through to reload.
        val didLoadUrlWithToken = didLoadUrlWithToken(webView.url, webView)
        if (didLoadUrlWithToken == true) {
            // the url was already loaded again with a security token
        } else {
            webView.reload()
        }

    }

    /**
     * Leaves the toolbar empty when the config has no navigationBar. backgroundColor goes through
     * Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
     */
    private fun setupToolbar(toolbar: Toolbar, webView: WebView) {
        val navigationBar = this.config.navigationBar ?: return
        toolbar.title = navigationBar.title
        toolbar.background = ColorDrawable(Color.parseColor(navigationBar.backgroundColor))
        val closeIcon = ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_black_18)
        toolbar.navigationIcon = closeIcon

        // In the close state the arrow hands closing to the page's closeSurveyWall() script
        // instead of finishing directly. In any other state it opens the abandon dialog.
        toolbar.setNavigationOnClickListener {
            if (backButtonState == TRWebViewState.ShowCloseButton) {
                MinoLin.orchestrator?.evaluateJavascript("closeSurveyWall()")
            } else {
                showAbandonDialog(webView)
            }
        }

        //reload button
        val reloadIcon = ContextCompat.getDrawable(toolbar.context, R.drawable.ic_reload_black_24dp)
        val reloadButton = ImageButton(toolbar.context)
        reloadButton.setImageDrawable(reloadIcon)
        reloadButton.setBackgroundColor(Color.TRANSPARENT)

        // Both buttons use Gravity.END and are added reload first, then rotate. Their 16dp and
        // 28dp end margins control how they sit against the toolbar's end edge.
        val reloadParams = Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT,
            Gravity.END
        ).apply {
            marginEnd = dpToPx(16, reloadButton.context)
        }
        reloadButton.layoutParams = reloadParams
        reloadButton.setOnClickListener {
            pageReloadCallback(webView)
        }

        //rotate button
        val rotationIcon = ContextCompat.getDrawable(
            toolbar.context,
            R.drawable.mobile_devices_rotate
        )
        // Only the rotate icon is tinted here; the reload icon keeps the colours of its drawable.
        rotationIcon?.setTint(Color.BLACK) // Set the tint color here
        val rotateButton = ImageButton(toolbar.context)
        rotateButton.setImageDrawable(rotationIcon)
        rotateButton.setBackgroundColor(Color.TRANSPARENT)

        val rotateParams = Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT,
            Gravity.END
        ).apply {
            marginEnd = dpToPx(28, rotateButton.context)
        }

        rotateButton.layoutParams = rotateParams
        rotateButton.setOnClickListener {
            rotateScreen()
        }
        // The fixed id lets onConfigurationChanged find this button later and update its
        // visibility.
        rotateButton.id = R.id.tr_rotate_button_id

        toolbar.addView(reloadButton)
        toolbar.addView(rotateButton)

        // Large-screen devices never show the rotate control, which matches the early return in
        // rotateScreen.
        if (DeviceUtils.isLargeScreenDevice(this)) {
            rotateButton.visibility = View.GONE
        }
    }

    /**
     * Toggles the orientation. Portrait goes to landscape, and landscape or an undefined
     * orientation goes to portrait. Setting requestedOrientation fixes the activity in that
     * orientation until it is set again.
     */
    private fun rotateScreen() {
        if (DeviceUtils.isLargeScreenDevice(this)) return
        requestedOrientation = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Example: 16dp at density 2.75 gives 44.0, so 44px. toInt truncates, so 15dp at 2.75 (41.25)
     * gives 41px.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Reached from page script through the "Android" JavaScript interface. It opens the offer URL
     * with ACTION_VIEW in whatever app handles it. A failure, such as ActivityNotFoundException
     * when nothing handles the URI, becomes an SDK error event instead of a crash.
     */
    private fun handleOfferNavigation(offerUrl: String, context: Context) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl))
            context.startActivity(intent)
        } catch (e: Exception) {
            val sdkEventDetail = SdkEventDetail(
                "[handleOfferNavigation] ${e.message}",
                "TRWebViewActivity"
            )
            MinoLin.orchestrator?.captureSdkEvent(
                sdkEventDetail,
                EventType.ERROR,
                LogLevel.ERROR,
                false
            )

        }

    }

    /**
     * Expects a non-null orchestrator, which onCreate checks. Detaching first is needed because a
     * View can have only one parent, and a reused WebView must be added to this activity's new
     * container. When restoring, the existing WebView is returned with its page intact and the
     * flag is cleared. Otherwise a new WebView is built, wired and stored on the orchestrator. The
     * !! on either return throws if the orchestrator holds no WebView, and onCreate's catch then
     * finishes the activity.
     */
    private fun initWebView(): WebView {

        // So we can move WebView from one container to another
        detachWebView()

        if (restore) {
            restore = false
            return MinoLin.orchestrator?.surveyWebView!!
        }

        MinoLin.orchestrator?.let { orchestrator ->
            val webView = WebView(this)
            // JavaScript and DOM storage are required because the survey wall talks to this
            // activity through page scripts such as closeSurveyWall() and abandonSurvey().
            val webSettings: WebSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true

            val minoLinSurveyInterface =
                TRSurveyInterface { offerUrl ->
                    handleOfferNavigation(offerUrl, webView.context)
                }

            // Page scripts reach handleOfferNavigation through the object name "Android".
            webView.addJavascriptInterface(minoLinSurveyInterface, "Android")

            // hand the new WebView to the pending child window message, if any
            val webViewMessage = MinoLin.childWebViewMessage()
            // The pending message's obj is expected to be a WebView.WebViewTransport. Setting its
            // webView and then sending the message to its target is how a new window requested by
            // another WebView receives the view it will load into.
            val webViewTransport = webViewMessage?.obj as WebView.WebViewTransport?
            webViewTransport?.webView = webView

            // Without a target the message cannot be delivered, so the missing target is reported
            // as an error event.
            if (webViewMessage?.target != null) {
                webViewMessage.sendToTarget()
            } else {
                val sdkEventDetail = SdkEventDetail(
                    "WebViewTransport - Target Was Null",
                    "TRWebViewActivity"
                )
                MinoLin.orchestrator?.captureSdkEvent(
                    sdkEventDetail,
                    EventType.ERROR,
                    LogLevel.ERROR,
                    true
                )
            }

            // Returning true from shouldOverrideUrlLoading means this code has taken over the
            // navigation; returning false lets the WebView load the URL itself.
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    webView: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val url = request.url.toString()
                    val didLoadUrlWithToken =
                        didLoadUrlWithToken(
                            url = url,
                            view = webView
                        )

                    //while the WebView has no url yet, load the requested url directly
                    if (didLoadUrlWithToken == true) {
                        return true
                    } else if (webView.url == null) {
                        webView.loadUrl(url)
                        return true
                    }

                    // The WebView already has a page and no token reload happened, so it loads the
                    // request normally.
                    return false
                }

                // After every finished page, the page script is told the current URL with no
                // error.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    sendNavigationMessage(view, null)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // This framework callback fires for subresources as well as main pages, so a
                    // failed image or iframe also reports an error to the page.
                    super.onReceivedError(view, request, error)
                    sendNavigationMessage(view, error)
                }

                private fun sendNavigationMessage(
                    view: WebView?,
                    error: WebResourceError?
                ) {
                    // Builds a call with three single-quoted arguments. The URL and error
                    // description go through escapeForJs so their contents stay inside the quotes.
                    // errorCode is inserted as is, so with no error the third argument is the text
                    // null.
                    val message =
                        "handleSurveyWallRedirect('" + TRDialogUtils.escapeForJs(view?.url) + "', '" + TRDialogUtils.escapeForJs(error?.description?.toString()) + "', '" + error?.errorCode + "')"
                    MinoLin.orchestrator?.evaluateJavascript(message)
                }

                // Returning true tells the system the app has handled the lost renderer, so the
                // app process is not killed. This WebView must not be used again, so it is removed
                // from its parent, given a plain client, destroyed and dropped from the
                // orchestrator before the activity finishes. The cast throws when there is no
                // parent, and that is ignored.
                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    try {
                        (view?.parent as ViewGroup).removeView(view)
                    } catch (t: Throwable) { }


                    MinoLin.orchestrator?.surveyWebView?.webViewClient = WebViewClient()
                    MinoLin.orchestrator?.surveyWebView?.destroy()
                    MinoLin.orchestrator?.surveyWebView = null

                    RemoteEventLogger.postEvent(
                            Log.INFO,
                            "TRWebViewActivity.initWebView",
                            "content webview received onRenderProcessGone from system to reclaim resources."
                    )
                    // The shared WebView is now null, so finish ends the survey wall; onDestroy
                    // then finds nothing to detach or destroy.
                    finish()
                    return true
                }
            }

            // Kept on the orchestrator so back handling, page script calls and a later restored
            // activity all reach this same instance.
            orchestrator.surveyWebView = webView
        }

        return MinoLin.orchestrator?.surveyWebView!!
    }

    /**
     * Scroll bars are enabled first, and then the vertical bar stays on only when the configured
     * scrolling value is 1. Frame sizes and offsets are scaled by withDensity. A missing width or
     * height means MATCH_PARENT, and a missing x or y leaves that margin at 0.
     */
    private fun configureWebView(webView: WebView) {

        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true
        webView.isVerticalScrollBarEnabled =
            config.webview?.scrolling == 1

        // Example: a frame width of 320 at density 3.0 gives 960px, while a frame without a height
        // keeps MATCH_PARENT for the height.
        val params = RelativeLayout.LayoutParams(
            config.webview?.frame?.width.withDensity() ?: ViewGroup.LayoutParams.MATCH_PARENT,
            config.webview?.frame?.height.withDensity() ?: ViewGroup.LayoutParams.MATCH_PARENT
        )

        val x = config.webview?.frame?.x
        if (x != null) {
            val leftMargin = x.withDensity()
            if (leftMargin != null) {
                params.leftMargin = leftMargin
            }
        }

        val y = config.webview?.frame?.y
        if (y != null) {
            val topMargin = y.withDensity()
            if (topMargin != null) {
                params.topMargin = topMargin
            }
        }

        webView.layoutParams = params

        // A configured layer always replaces the background with a GradientDrawable. Its corner
        // radius is set only when cornerRadius is given.
        config.webview?.layer?.let {
            val cornerBg = GradientDrawable()
            it.cornerRadius?.let { cornerRadius -> cornerBg.cornerRadius = cornerRadius }
            webView.background = cornerBg
        }
    }

    /**
     * Starts in the close state, so back closes until the page reports otherwise. The orchestrator
     * then delivers page state changes here. CloseWebView finishes the activity, the two button
     * states update backButtonState, and dimension updates are ignored. onDestroy unregisters the
     * callback.
     */
    private fun configureWebViewCallback() {
        backButtonState = TRWebViewState.ShowCloseButton

        val webviewCallback: (state: TRWebViewState) -> Unit = { state ->
            when (state) {
                is TRWebViewState.CloseWebView -> {
                    finish()
                }
                TRWebViewState.ShowAbandonButton -> {
                    backButtonState = TRWebViewState.ShowAbandonButton
                }
                TRWebViewState.ShowCloseButton -> {
                    backButtonState = TRWebViewState.ShowCloseButton
                }
                is TRWebViewState.UpdateWebViewDimensions -> {
                }
            }
        }
        MinoLin.setOrchestratorWebViewCallback(webviewCallback)
    }

    /**
     * The title, message and button labels all come from abandonNavItem. Confirming calls the
     * page's abandonSurvey(). evaluateJavascript returns the result JSON-encoded, so a string
     * comes back wrapped in double quotes, and removing the quotes yields the raw URL. A JS null
     * comes back as the text null, which fails isValidUrl, so nothing loads.
     */
    private fun showAbandonDialog(webView: WebView) {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(config.navigationBar?.abandonNavItem?.abandonModal?.message)

        builder.setPositiveButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle
        ) { _, _ ->
            MinoLin.orchestrator?.evaluateJavascript("abandonSurvey()", {
                if (it != null) {
                    val redirectUrl = it.replace("\"", "")
                    if (URLUtil.isValidUrl(redirectUrl)) {
                        webView.loadUrl(redirectUrl)
                    }
                }
            })
        }

        builder.setNegativeButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle
        ) { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.show()

        // After the dialog is shown, its window background is set to the navigation bar's colour.
        // With no navigationBar, the theme's background stays.
        val navigationBar = this.config.navigationBar
        val window = dialog.window
        if (navigationBar != null && window != null) {
            window.setBackgroundDrawable(
                ColorDrawable(
                    Color.parseColor(navigationBar.backgroundColor)
                )
            )
        }
    }

    /**
     * Scales by the system-wide display density, not the activity's resources. Example: 10.5 at
     * density 2.0 gives 21. A null input stays null so callers can fall back to their defaults.
     */
    private fun Float?.withDensity(): Int? {
        val density = Resources.getSystem().displayMetrics.density
        return if (this != null) {
            (this * density).toInt()
        } else {
            null
        }
    }

    /**
     * A failing destroy is only logged. The orchestrator's reference is cleared in every case, so
     * a WebView that failed to destroy is not handed out again.
     */
    private fun destroyWebView() {
        val webview = MinoLin.orchestrator?.surveyWebView
        if (webview != null) {
            try {
                webview.destroy()
                LogUtils.internal(
                    TAG,
                    "destroyWebView(). destroyed webView"
                )
            } catch (e: Exception) {
                LogUtils.internal(
                    TAG,
                    "destroyWebView(). did not destroy webView: $e"
                )
            }
        }
        MinoLin.orchestrator?.surveyWebView = null
    }

    /**
     * The cast throws when the WebView has no parent, which is expected for a fresh or already
     * detached WebView, and that case is logged as normal.
     */
    private fun detachWebView() {
        val webview = MinoLin.orchestrator?.surveyWebView
        if (webview != null) {
            try {
                (webview.parent as ViewGroup).removeView(webview)
                LogUtils.internal(
                    TAG,
                    "detachWebView(). removed global webView from parent"
                )
            } catch (e: Exception) {
                // webview does not have parent
                LogUtils.internal(
                    TAG,
                    "detachWebView(). global webView does not have parent (ok)"
                )
            }
        }
    }

    // Activity Lifecycle Methods
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters in onCreate. The back callback and restore flag are set before any views
        // exist, and the orchestrator must be present before initWebView. Config is decoded before
        // the toolbar and layout read it, and the callback puts the activity in the close state
        // before the page can report.
        LogUtils.internal(TAG,"onCreate")

        super.onCreate(savedInstanceState)

        // Android 13 and above deliver back gestures through OnBackInvokedDispatcher; older
        // versions go through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogUtils.internal(TAG,"---- Register onBackInvoked callback ----")
            onBackPressedCallback = OnBackInvokedCallback {
                LogUtils.internal(TAG,"---- Received onBackInvoked ----")
                onBackPress()
            }
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                onBackPressedCallback as OnBackInvokedCallback
            )
        }

        ActivityUtils.allowShowFromLockscreen(
            TAG,
            this
        )

        if (savedInstanceState != null) {
            // Only a state saved by onSaveInstanceState holds "restore" = true, which makes
            // initWebView reuse the orchestrator's WebView.
            restore = savedInstanceState.getBoolean("restore", false)
        }

        // default error callback, replaced by the placement's error callback when one is set
        this.errorCallback = TRErrorCallback { error ->
            LogUtils.internal(
                TAG,
                "error: $error"
            )
        }

        val localErrorCallback = MinoLin
            .orchestrator?.showContentForPlacementErrorCallback
        if (localErrorCallback != null) {
            this.errorCallback = localErrorCallback
        }

        // With no orchestrator there is no WebView to show or state to follow, so the activity
        // ends immediately.
        if (MinoLin.orchestrator == null) {
            finish()
            return
        } else {
            val toolbar = Toolbar(this)

            setupConfig()
            try {
                val wv = initWebView()
                setupToolbar(toolbar, wv)
                configureWebViewCallback()
                configureWebView(wv)

                val interstitialBackground = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                    // The inset listener is attached to the container, so both the toolbar and the
                    // WebView move inside the system bar margins.
                    adjustEdgeToEdgeMargins(this)
                }

                interstitialBackground.addView(toolbar)
                interstitialBackground.addView(wv)

                setContentView(interstitialBackground)

                if (!DeviceUtils.isLargeScreenDevice(this)) {
                    // Posting defers the orientation lock until after the current message, so it
                    // runs once onCreate has finished setting the content.
                    wv.post {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                }
                // Marks the survey wall as open; onDestroy resets this to NONE.
                MinoLin.webviewTypeOpen = WebViewTypeOpen.SURVEY_WALL
            }  catch (t: Throwable) {
                // Any failure while building the screen, including a missing WebView behind the !!
                // in initWebView, is logged remotely and ends the activity.
                RemoteEventLogger.postEvent(
                        Log.INFO,
                        "TRWebViewActivity.onCreate",
                        "Exception occurred: ",
                        t
                )
                finish()
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        // Back in front without being recreated, so the saved state will not be restored.
        restore = false
        // The WebView can be gone, for example after onRenderProcessGone cleared it, and an
        // activity without it has nothing to show.
        if (MinoLin.orchestrator?.surveyWebView != null) {
            // nothing to do
        } else {
            LogUtils.e(
                    TAG,
                    "onResume() orchestrator null.  exit survey wall."
            )
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        LogUtils.internal(TAG,"---- Received onBackPressed ----")
        onBackPress()
    }

    public override fun onDestroy() {
        LogUtils.internal(TAG, "onDestroy()")

        super.onDestroy()

        // In the close state the page is told the wall closed. In the abandon state no closing
        // script runs.
        if (backButtonState == TRWebViewState.ShowCloseButton) {
            MinoLin.orchestrator?.evaluateJavascript("closeSurveyWall()")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LogUtils.internal(TAG,"---- Unregister onBackInvoked callback ----")
            try {
                if (onBackPressedCallback != null) {
                    onBackInvokedDispatcher.unregisterOnBackInvokedCallback(
                            onBackPressedCallback as OnBackInvokedCallback
                    )
                }
            } catch (t: Throwable) { }
        }

        // The WebView is always detached so it keeps no parent tied to this finished activity,
        // whether it is then destroyed or reused.
        detachWebView()

        if (!restore) {
            // the activity is not being restored from saved state
            destroyWebView()
        }

        // Clears the state callback, the pending child window message and the open marker, so
        // nothing is left pointing at this activity.
        MinoLin.setOrchestratorWebViewCallback(null)
        MinoLin.orchestrator?.webViewMessage = null
        MinoLin.webviewTypeOpen = WebViewTypeOpen.NONE
    }

    /**
     * Sets both the saved flag and the field. The field keeps onDestroy from destroying the
     * WebView, and the saved flag tells the recreated instance to reuse it. onResume clears the
     * field if the activity returns without being recreated.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.internal(TAG, "onSaveInstanceState()")
        outState.putBoolean("restore", true)
        restore = true
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        try {
            // The large-screen check can change with the configuration, so the rotate button's
            // visibility is computed again. A null lookup is skipped, and any throw is ignored.
            val rotateButton = findViewById<View>(R.id.tr_rotate_button_id)
            val visibility = if (DeviceUtils.isLargeScreenDevice(this)) {
                View.GONE
            } else {
                View.VISIBLE
            }
            rotateButton?.visibility = visibility
        } catch (t: Throwable) { }
    }

    companion object {

        /**
         * Applies each entry to the URL as updated so far. A missing key is appended with URI
         * encoding, an equal value is kept, and a different value is swapped by text replacement
         * of key=old. Example: page?x=1 with x=2 and y=3 gives page?x=2&y=3. HashMap iteration
         * order decides the order in which new keys are appended.
         */
        internal fun setUrlQueryParameters(
                url: String,
                params: HashMap<String, String>
        ): String {
            var resultUrl = url

            params.entries.forEach { entry ->
                val key = entry.key
                val newValue = entry.value

                val sanitizer = UrlQuerySanitizer(resultUrl)
                val existingValue = sanitizer.getValue(key)

                if (existingValue == null) {
                    // Add missing query parameter
                    val parsedUri = Uri.parse(resultUrl)
                    resultUrl = parsedUri.buildUpon()
                            .appendQueryParameter(key, newValue)
                            .build()
                            .toString()

                } else if (existingValue == newValue) {
                    // Keep current query

                } else {
                    // Replace current query, only where it stands as this parameter's value
                    resultUrl =
                            resultUrl.replace("$key=$existingValue", "$key=$newValue")
                }
            }

            return resultUrl
        }

        internal fun getUrlWithSecurityToken(url: String) : String? {
            // Returns null when there is no current placement, no hash table, or no hash for the
            // placement's tag.
            val placementTag = MinoLin.currentPlacement?.tag ?: return null
            val securityHashes = MinoLin.securityHashes
            val hash = securityHashes?.get(placementTag)

            if (securityHashes == null) return null
            if (hash == null) return null

            // The !! on token and timestamp throws if either is missing. didLoadUrlWithToken's
            // catch handles that throw.
            return setUrlQueryParameters(
                    url = url,
                    params = hashMapOf(
                            "sec_token" to hash.token!!,
                            "sec_timestamp" to hash.timestamp!!
                    )
            ).let {
                // An unchanged URL means the same token and timestamp are already present, so null
                // is returned and the caller does not load it again. Example:
                // page?sec_token=T&sec_timestamp=S with those same values returns null.
                if (it == url) {
                    return null
                } else {
                    return it
                }
            }

        }

        /**
         * true -- if the url matched a security path and was loaded with a security token
         * null -- otherwise, or when an unexpected exception was caught
         */
        internal fun didLoadUrlWithToken(
            url: String?,
            view: WebView
        ) : Boolean? {
            // url.toString() turns a null URL into the text null. A null or empty path list gives
            // null. Only the first listed path found in the URL is acted on: either the token URL
            // is loaded and true is returned, or null is returned without trying later paths. Any
            // exception is reported as an SDK error event and gives null.
            try {
                //url string validity check
                val urlString = url.toString()

                MinoLin.securityUrlPaths?.let { securityUrlPaths ->
                    if (securityUrlPaths.isEmpty()) {
                        return null // nothing to do
                    }

                    for (match in securityUrlPaths) {
                        //url does not contain this security path - do nothing
                        if (!urlString.contains(match)) continue

                        val urlWithToken = getUrlWithSecurityToken(url = urlString)

                        // only load new url if there is a token

                        //1)  If did not obtain a signed url, then we can do nothing
                        // and return.
                        if (urlWithToken == null) {
                            return null
                        }

                        //2) Obtained the signed url.  load it.
                        view.loadUrl(urlWithToken)
                        return true
                    }
                }

            } catch (e: Exception) {
                val sdkEventDetail = SdkEventDetail(
                        "[didLoadUrlWithToken] ${e.message}",
                        "TRWebViewActivity"
                )

                MinoLin.orchestrator?.captureSdkEvent(
                        sdkEventDetail,
                        EventType.ERROR,
                        LogLevel.ERROR,
                        false
                )
                return null
            }
            return null
        }

    }

}
