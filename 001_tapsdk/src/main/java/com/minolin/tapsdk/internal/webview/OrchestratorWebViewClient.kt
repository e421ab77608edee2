/*
 * Reacts to the orchestrator web view's loading and renderer events. When the renderer dies, it
 * logs a remote event, swaps in a plain client, destroys the web view and clears the
 * orchestrator's orcaWebView, so later access through that reference finds null. Page starts and
 * HTTP errors are printed only at DEBUG log level, while resource errors are also dispatched to
 * the orchestrator as a LOG event.
 */
package com.minolin.tapsdk.internal.webview

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.DeliveryMode
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogConfig
import com.minolin.tapsdk.internal.utils.Logger

/**
 * WebViewClient for the orchestrator web view.
 * Handles page lifecycle events, errors, and render process termination.
 */
internal class OrchestratorWebViewClient(
    private val orchestrator: WebViewController,
) : WebViewClient() {

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        // On API 26 and later, didCrash comes from the detail and is null when there is no detail;
        // older versions always report true.
        val crashed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() else true
        // Returning true tells the system the loss was handled, so the app process is not killed;
        // with no orca web view left there is nothing to tear down or log.
        if (orchestrator.orcaWebView == null) return true

        Logger.postRemoteEvent(
            "TROrchestrator.configureWebViewClient",
            "orca webview received onRenderProcessGone from system to reclaim resources. " +
                    "didCrash: $crashed.",
            null,
        )

        // The plain client replaces this one before destroy, so later callbacks from the dead view
        // no longer reach this client.
        orchestrator.orcaWebView?.apply {
            webViewClient = WebViewClient()
            destroy()
        }
        orchestrator.orcaWebView = null
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val message = "Load url: $url"
        if (LogConfig.logLevel == LogLevel.DEBUG) {
            Log.i("[TR] TROrchestratorWebView", message, null)
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        val message = "onReceivedHttpError: $errorResponse"
        if (LogConfig.logLevel == LogLevel.DEBUG) {
            Log.e("[TR] TROrchestratorWebView", message, null)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // A missing error yields "Unknown error"; the message also carries the request URL and the
        // current sdk state, and it is dispatched whatever the log level.
        val description = error?.description ?: "Unknown error"
        val message = "onReceivedError: $description url: ${request?.url} sdk->[${orchestrator.sdkStateHolder.state}]"
        if (LogConfig.logLevel == LogLevel.DEBUG) {
            Log.e("[TR] TROrchestrator", message, null)
        }
        orchestrator.dispatchEvent(
            SdkEventDetail(message = message, source = "TROrchestrator"),
            DeliveryMode.LOG,
            false,
        )
    }
}
