package com.minolin.tapsdk.internal.webview

import android.content.Intent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.utils.Logger

/**
 * WebViewClient for the content web view of the non-activity dialog.
 */
internal class DialogWebViewClient(private val owner: NonActivityDialog) : WebViewClient() {

    /**
     * Returning true tells WebView the app handled the renderer loss, so the app process is not
     * killed. The dead view must not be used again.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Reading or detaching the dead view may throw, so each step is wrapped in runCatching.
        runCatching { view?.parent }.onSuccess { parent ->
            // remove from hierarchy
            runCatching { (parent as? ViewGroup)?.removeView(view) }
        }

        // detach the client from the content web view and destroy it
        SdkCore.webView?.dialogWebView?.apply {
            webViewClient = WebViewClient()
        }
        SdkCore.webView?.dialogWebView?.destroy()
        SdkCore.webView?.dialogWebView = null

        Logger.postRemoteEvent(
            "TRDialogNonActivity.initWebView",
            "content webview received onRenderProcessGone from system to reclaim resources.",
            null,
        )

        // The dialog cannot show content without its renderer, so it closes.
        owner.dismissAndFinish()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // legal pages open in TRSimpleWebView
        val uri = request.url
        val url = request.url.toString()
        if (url.startsWith("https://www.sdk-vendor.example/legal/")) {
            owner.getActivity()?.let { activity ->
                Intent(activity, TRSimpleWebView::class.java).apply {
                    data = uri
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also { activity.startActivity(it) }
            }
            // Returning true stops the dialog web view from loading the legal page itself.
            return true
        }
        // Strings that are not valid URLs are not loaded here. A URL loaded here returns true, so
        // the web view does not load it a second time.
        if (URLUtil.isValidUrl(url)) {
            view.loadUrl(url)
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // This runs after every finished page. With a null error, the code and description both
        // become the text 'null'.
        injectRedirectScript(view, error = null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // The error's code and description are passed on in the redirect call.
        injectRedirectScript(view, error)
    }

    // Builds the survey wall redirect call and hands it to the orchestrator.
    private fun injectRedirectScript(view: WebView?, error: WebResourceError?) {
        val code = error?.errorCode
        val desc = error?.description
        val url = view?.url
        // It is kept on the owner before sending. With no error it reads
        // handleSurveyWallRedirect('<page url>', 'null', 'null').
        owner.pendingMessage = "handleSurveyWallRedirect('${jsEscape(url)}', '${jsEscape(desc)}', '$code')"
        SdkCore.webView?.let { WebViewController.runOnMain(it, owner.pendingMessage) }
    }

    // Escapes a value for use inside a single-quoted JavaScript string.
    private fun jsEscape(value: Any?): String =
        value.toString()
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
}
