/*
 * WebViewClient for TRDialogActivity's WebView. When the renderer dies, it destroys SdkCore's
 * dialogWebView and closes the activity. Legal-page URLs open in a new TRSimpleWebView, and other
 * valid URLs load in this view. Each finished page or error is built into a
 * handleSurveyWallRedirect call, kept in activity.lastMessage and run through SdkCore's
 * WebViewController.
 */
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

class TRWebViewClient(private val activity: TRDialogActivity) : WebViewClient() {
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // The cast throws when the view or its parent is null or is not a ViewGroup, and the catch
        // lets the teardown continue.
        try {
            (view?.parent as ViewGroup).removeView(view)
        } catch (t: Throwable) {
            // failures while detaching the view are ignored
        }
        SdkCore.webView?.dialogWebView?.webViewClient = WebViewClient()
        SdkCore.webView?.dialogWebView?.destroy()
        SdkCore.webView?.dialogWebView = null

        Logger.postRemoteEvent(
            tag = "TRDialogActivity.initWebView",
            message = "content webview received onRenderProcessGone from system to reclaim resources.",
            null
        )
        activity.closeActivity()
        // Returning true tells the system that the renderer crash was handled, so the process is
        // not killed.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // legal pages open in TRSimpleWebView
        val url: String = request.url.toString()
        // Only URLs with this exact https prefix qualify; other hosts and schemes fall through to
        // the next check.
        if (url.startsWith("https://www.survey-vendor.example/legal/")) {
            val openIntent = Intent(activity, TRSimpleWebView::class.java)
            openIntent.setData(request.url)
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(openIntent)
            return true
        }
        // Only a valid URL is passed to loadUrl, and then the method returns true so the web view
        // does not load it a second time.
        if (URLUtil.isValidUrl(url)) {
            view.loadUrl(url)
            return true
        }
        // Invalid URLs return false and get the WebView's default handling.
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        reportRedirect(view, null)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        reportRedirect(view, error)
    }

    fun reportRedirect(view: WebView?, error: WebResourceError?) {
        val errorCode = error?.errorCode
        val description = error?.description
        val url = view?.url
        // The call is stored before it is sent, so TouchDismissHandler can include the latest
        // redirect message in its remote event.
        activity.lastMessage =
            "handleSurveyWallRedirect('${escapeJs(url)}', '${escapeJs(description)}', '${escapeJs(errorCode)}')"
        SdkCore.webView?.let { WebViewController.runOnMain(it, activity.lastMessage) }
    }

    private fun escapeJs(value: Any?): String {
        val text = value.toString()
        val out = StringBuilder(text.length)
        for (c in text) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' ||
                c < ' ' || c == '\u2028' || c == '\u2029'
            ) {
                out.append("\\u").append(Integer.toHexString(c.code).padStart(4, '0'))
            } else {
                out.append(c)
            }
        }
        return out.toString()
    }
}
