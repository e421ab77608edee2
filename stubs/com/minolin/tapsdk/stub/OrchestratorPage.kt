/*
 * STAND-IN: this file stands in for the maker's orchestrator page, the web app that the SDK loads from the maker's
 * server into its hidden WebView. That page can't be had here, and Robolectric's WebView runs no JavaScript, so this
 * small replacement plays the page's part, written from the SDK's own calls: it reads the URL that TROrchestrator
 * loads, answers the scripts the SDK evaluates (showContentForPlacement(...), sendUserAttributes(...), ...) and calls
 * the `Android` bridge (TRJSInterface) back the way the SDK expects. Its placements, surveys, rewards and
 * quick-question data come from its caller (a test or the example), never from canned answers.
 * It is on the test class path only; ShadowPageWebView hooks it into every WebView.
 */
package com.minolin.tapsdk.stub

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

class OrchestratorPage(placements: List<Placement>) {

    /** A placement this page serves: "wall" opens the offer wall, "interstitial" the dialog. */
    data class Placement(
        val tag: String,
        val format: String,
        val name: String = tag,
        val surveys: JSONArray = JSONArray(),
    )

    private val main = Handler(Looper.getMainLooper())
    private val placements = placements.associateBy { it.tag }.toMutableMap()
    private var webView: WebView? = null
    private val pendingRewards = JSONArray()

    /** False: the page loads but never answers (no init, no health check). */
    var answers = true
    var loaded = false
        private set
    /** The fragment parameters of the URL the SDK loaded (api_token, user_identifier, ...). */
    var urlParameters: Map<String, String> = emptyMap()
        private set
    /** Every script the SDK evaluated on the page, in order. */
    val scripts = mutableListOf<String>()
    var userIdentifier: String? = null
        private set
    var userAttributes: JSONObject? = null
        private set
    /** The clear flag (second argument) of the last sendUserAttributes(...). */
    var clearPreviousAttributes: Boolean? = null
        private set
    /** manual_init=1: the page waits for the SDK's user attributes before it says it is initialized. */
    private var awaitingAttributes = false
    val callbacksAvailable = mutableMapOf<String, Boolean>()
    /** The configuration this page computed for the last placement it presented. */
    var lastConfiguration: String? = null
        private set
    var openTag: String? = null
        private set

    fun onLoadUrl(view: WebView, url: String) {
        if (!url.contains("#?api_token=") || bridge(view) == null) return
        webView = view
        urlParameters = url.substringAfter("#?").split("&").associate {
            Uri.decode(it.substringBefore("=")) to Uri.decode(it.substringAfter("=", ""))
        }
        if (!answers) return
        loaded = true
        userIdentifier = urlParameters["user_identifier"]
        awaitingAttributes = urlParameters["manual_init"] == "1"
        if (awaitingAttributes) call("onReadyToInitialize", JSONObject()) else appInitialized()
    }

    private fun appInitialized() {
        call("onAppInitialized", JSONObject().put("status", 200).put("user_identifier", userIdentifier))
        placements.values.forEach { call("onPlacementReady", placementJson(it)) }
    }

    /** Answers a script as the page would; returns the script's JSON result. */
    fun evaluate(view: WebView, script: String, callback: ValueCallback<String>?) {
        if (view !== webView) return
        scripts.add(script)
        val result = if (!loaded) "\"undefined\"" else run(script)
        callback?.let { main.post { it.onReceiveValue(result) } }
    }

    private fun run(script: String): String {
        if (script.startsWith("typeof ")) return "\"function\""
        val name = script.substringBefore("(")
        val args = try {
            JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]")
        } catch (e: Exception) {
            JSONArray()
        }
        when (name) {
            "showContentForPlacement" -> present(args.getString(0), null)
            "showSurveyForPlacement" -> present(args.getString(0), args.getString(1))
            "sendUserAttributes" -> {
                userAttributes = JSONObject(args.getString(0))
                clearPreviousAttributes = args.getBoolean(1)
                if (awaitingAttributes) {
                    awaitingAttributes = false
                    appInitialized()
                }
            }
            "updateCurrentUser" -> userIdentifier = args.getString(0)
            "setCallbackAvailable" -> {
                callbacksAvailable[args.getString(0)] = args.getBoolean(1)
                if (args.getString(0) == "reward") sendPendingRewards()
            }
            "closeSurveyWall", "closeDialog" -> closeContent()
            // A WebView hands back the JSON string with "/" as is; JSONObject.quote writes "\\/".
            "abandonSurvey" -> return JSONObject.quote("https://content.survey-sdk.example/abandoned/$openTag").replace("\\/", "/")
        }
        return "null"
    }

    private fun present(tag: String, surveyId: String?) {
        val placement = placements[tag]
        val hasSurvey = surveyId == null || placement?.surveys?.let { surveys ->
            (0 until surveys.length()).any { surveys.getJSONObject(it).optString("survey_identifier") == surveyId }
        } == true
        if (placement == null || !hasSurvey) {
            val message = if (placement == null) "Invalid placement tag: $tag" else "Invalid Survey Id for placement"
            call("onMinoLinDidError", JSONObject().put("error_code", 2000).put("message", message))
            return
        }
        val configuration = configurationFor(placement)
        lastConfiguration = configuration
        openTag = tag
        // The page opens its content in a new window, which the SDK's screen takes over.
        val orchestrator = webView ?: return
        val transport = orchestrator.WebViewTransport()
        val contentUrl = "https://content.survey-sdk.example/${placement.format}/$tag" + (surveyId?.let { "/$it" } ?: "")
        val message = Handler(Looper.getMainLooper()) {
            (it.obj as WebView.WebViewTransport).webView?.loadUrl(contentUrl)
            true
        }.obtainMessage(0, transport)
        main.post {
            org.robolectric.Shadows.shadowOf(orchestrator).webChromeClient
                ?.onCreateWindow(orchestrator, false, true, message)
        }
        call("presentContentWithConfiguration", configuration)
        call("onMinoLinContentShownForPlacement", JSONObject().put("tag", tag))
    }

    private fun configurationFor(placement: Placement): String {
        // What the user is asked before leaving a survey, on the wall and in the interstitial.
        val abandon = JSONObject().put("title", "Leave")
            .put("abandon_modal", JSONObject().put("message", "Leave this survey?")
                .put("action_title", "Leave").put("dismiss_title", "Stay"))
        return if (placement.format == "wall") {
            JSONObject()
                .put("navigation_bar", JSONObject()
                    .put("show", 1)
                    .put("title", placement.name)
                    .put("background_color", "#FFFFFF")
                    .put("abandon_nav_item", abandon))
                .put("webview", JSONObject().put("scrolling", 1))
                .toString()
        } else {
            val frame = { width: Int, height: Int ->
                JSONObject().put("webview", JSONObject()
                    .put("frame", JSONObject().put("x", 0).put("y", 80).put("width", width).put("height", height))
                    .put("layer", JSONObject().put("corner_radius", 12)))
                    .put("view", JSONObject().put("alpha", 0.4))
                    .put("navigation_bar", JSONObject().put("abandon_nav_item", abandon))
            }
            JSONObject().put("portrait", frame(320, 240)).put("landscape", frame(480, 200)).toString()
        }
    }

    private fun placementJson(placement: Placement) = JSONObject()
        .put("tag", placement.tag)
        .put("placement_details", JSONObject().put("name", placement.name).put("content_type", placement.format))
        .put("offer", JSONObject().put("surveys", placement.surveys))

    /** The open wall or interstitial is closed: the page tells the screen and the app. */
    fun closeContent() {
        val tag = openTag ?: return
        openTag = null
        call("closeWebView", JSONObject())
        call("onMinoLinContentDismissedForPlacement", JSONObject().put("tag", tag))
    }

    /** Rewards earned on the server; they reach the app once it has a reward callback. */
    fun grantRewards(rewards: JSONArray) {
        for (i in 0 until rewards.length()) pendingRewards.put(rewards.get(i))
        sendPendingRewards()
    }

    private fun sendPendingRewards() {
        if (callbacksAvailable["reward"] != true || pendingRewards.length() == 0) return
        call("onMinoLinDidReceiveRewards", JSONObject().put("rewards", JSONArray(pendingRewards.toString())))
        while (pendingRewards.length() > 0) pendingRewards.remove(0)
    }

    /** Quick-question answers, sent only while the app listens for them. */
    fun sendQuickQuestion(payload: JSONObject) {
        if (callbacksAvailable["qq_data"] != true) return
        call("onMinoLinDataReceived", JSONObject().put("type", "quick_questions").put("payload", payload))
    }

    /** New surveys for a placement: the page sends the placement again, then says it was refreshed. */
    fun refreshSurveys(tag: String, surveys: JSONArray) {
        val placement = placements[tag]?.copy(surveys = surveys) ?: return
        placements[tag] = placement
        call("onPlacementReady", placementJson(placement))
        call("onSurveysRefreshedForPlacement", JSONObject().put("placement_tag", tag))
    }

    /** The page's script state is lost (renderer reclaimed); it answers again once the SDK loads it anew. */
    fun crash() {
        loaded = false
    }

    fun sendToggles(toggles: JSONArray) = call("onSetSdkToggles", toggles)

    /** The server signs a placement's pages: the paths that need a token, and the token for the placement. */
    fun secure(paths: JSONArray, tag: String, token: String, timestamp: String) {
        call("onSetSecurityUrlPaths", JSONObject().put("url_paths", paths))
        call("onStoreSecurityHash", JSONObject().put("placement_tag", tag).put("sec_token", token).put("sec_timestamp", timestamp))
    }

    fun showCloseButton() = call("showCloseButton", JSONObject())
    fun showAbandonButton() = call("showAbandonButton", JSONObject())
    fun updateHeight(height: Float) = call("updateWebViewDimensions", JSONObject().put("height", height.toDouble()))

    /** Calls a method of the `Android` bridge, as the page's script does, on the main thread. */
    private fun call(method: String, argument: Any) {
        val view = webView ?: return
        val bridge = bridge(view) ?: return
        val target = bridge.javaClass.methods.first {
            it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        main.post { target.invoke(bridge, argument.toString()) }
    }

    private fun bridge(view: WebView): Any? = org.robolectric.Shadows.shadowOf(view).getJavascriptInterface("Android")

    companion object {
        /** The page the SDK's WebViews reach; null: no page answers. */
        @JvmStatic
        var current: OrchestratorPage? = null

        fun serve(vararg placements: Placement): OrchestratorPage =
            OrchestratorPage(placements.toList()).also { current = it }
    }
}
