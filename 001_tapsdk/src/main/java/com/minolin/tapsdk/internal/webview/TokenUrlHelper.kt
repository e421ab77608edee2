package com.minolin.tapsdk.internal.webview

import android.net.Uri
import android.net.UrlQuerySanitizer
import android.webkit.WebView
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.DeliveryMode

object TokenUrlHelper {

    /**
     * Returns null when there is no placement, cache or tokens, or when nothing changed. A null
     * token or timestamp throws.
     */
    fun appendSecurityParams(url: String): String? {
        val placementTag = SdkCore.placement?.tag ?: return null
        val cache = SdkCore.securityHashes ?: return null
        val placementTokens = cache.get(placementTag) ?: return null

        var newUrl: String = url

        // Add pair to next position without removing or overwriting existing query parameters.
        // If the pair already exists, then overwrite it's value.
        val pairs = hashMapOf("sec_token" to placementTokens.token!!, "sec_timestamp" to placementTokens.timestamp!!)
        for ((key, value) in pairs) {

            // The URL is parsed again on each pass, so the second key sees the first one already
            // appended.
            val sanitizer = UrlQuerySanitizer(newUrl)
            val valueOfKey = sanitizer.getValue(key)

            // if pair not exists, them push it to next position of url's query.
            if (valueOfKey == null)
                newUrl = Uri.parse(newUrl)
                    .buildUpon()
                    .appendQueryParameter(key, value)
                    .build()
                    .toString()
            // else pair exists, but the value differs from new pair's value, then update it
            else if (valueOfKey != value)
                // This replaces every occurrence of the old value's text anywhere in the URL.
                newUrl = newUrl.replace(valueOfKey, value)
        }

        // the url was modified?
        return if (newUrl != url) newUrl else null
    }

    /**
     * Load URL with token
     *
     * Examines supplied [url] and evaluates its contents against
     * internally listed patterns.  Upon a match found, the [url]
     * will be appended with information if required
     *
     * @param view The `WebView` reference
     * @param url URL string
     * @return True if this URL was handled by the loader, null otherwise
     */
    fun loadUrlWithToken(view: WebView, url: String?): Boolean? {
        try {
            // A null url becomes the text "null", which only matches a path containing it.
            val urlString = url.toString()

            val securityUrlPaths = SdkCore.securityUrlPaths ?: return null
            if (securityUrlPaths.isEmpty()) return null

            // Paths are matched as substrings, and the first match decides.
            for (urlPath in securityUrlPaths) {
                if (urlString.contains(urlPath)) {
                    val tempUrl = appendSecurityParams(urlString) ?: return null
                    view.loadUrl(tempUrl)
                    return true
                }
            }
        } catch (e: Exception) {
            val errorDetail = SdkEventDetail(
                "[didLoadUrlWithToken] ${e.message}",
                "TRWebViewActivity"
            )

            // Failures are reported and swallowed, and the caller then gets null.
            SdkCore.webView?.captureSdkEvent(
                errorDetail,
                DeliveryMode.ERROR,
                false
            )
        }

        return null
    }
}
