/*
 * WebViewClient for TRWebViewActivity's survey content. When the renderer dies, it destroys
 * SdkCore's surveyWebView and finishes the activity. TokenUrlHelper gets the first chance at each
 * URL load. Every finished page or load error is reported by running handleSurveyWallRedirect with
 * the escaped URL, error description and error code.
 */
package com.minolin.tapsdk.internal.webview

import android.os.Build
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.utils.Logger

/**
 * [WebViewClient] for the content WebView inside [TRWebViewActivity].
 */
internal class SurveyWebViewClient(
    private val activity: TRWebViewActivity,
) : WebViewClient() {

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        // The cast throws when the view or its parent is null or is not a ViewGroup, and the catch
        // lets the teardown continue anyway.
        try {
            (view?.parent as ViewGroup).removeView(view)
        } catch (t: Throwable) {
            // failures while detaching the view are ignored
        }
        // This tears down the surveyWebView held by SdkCore, which need not be the view passed in.
        SdkCore.webView?.surveyWebView?.webViewClient = WebViewClient()
        SdkCore.webView?.surveyWebView?.destroy()
        SdkCore.webView?.surveyWebView = null

        Logger.postRemoteEvent(
            tag = "TRWebViewActivity.initWebView",
            message = "content webview received onRenderProcessGone from system to reclaim resources.",
            null
        )

        activity.finish()
        // Returning true tells the system that the renderer crash was handled, so the app process
        // is not killed.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // the token helper gets the first chance to handle the URL
        val url: String = request.url.toString()
        val checkToken =
            TokenUrlHelper.loadUrlWithToken(view, url)
        // A non-null result means the helper has taken over the URL.
        if (checkToken != null) {
            return true
        }

        // A view with no current URL loads the request itself; otherwise returning false lets the
        // WebView navigate normally.
        if (view.url == null) {
            view.loadUrl(url)
            return true
        }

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
        SdkCore.webView?.let {
            WebViewController.runOnMain(
                it, "handleSurveyWallRedirect('${escapeJs(url)}', '${escapeJs(description)}', '${escapeJs(errorCode)}')"
            )
        }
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
