package com.minolin.tapsdk.internal.webview

import android.webkit.URLUtil
import android.webkit.WebView

/**
 * Loads the given dismiss URL, with quotes stripped, into [webView] when it is a valid URL.
 */
internal class DismissHandler(
    private val webView: WebView,
) : (String?) -> Unit {

    override fun invoke(dismissUrl: String?) {
        if (dismissUrl != null) {
            // Quotes are stripped before validation. Null or invalid URLs are ignored.
            val cleanedUrl = dismissUrl.replace("\"", "")
            if (URLUtil.isValidUrl(cleanedUrl)) {
                webView.loadUrl(cleanedUrl)
            }
        }
    }
}
