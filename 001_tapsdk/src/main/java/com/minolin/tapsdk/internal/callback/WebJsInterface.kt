/*
 * Exposes two methods to JavaScript in a web view. One relays survey wall messages into the SDK
 * web view. The other parses offer navigation JSON and passes its URL to a callback.
 */
package com.minolin.tapsdk.internal.callback

import android.webkit.JavascriptInterface
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.webview.OfferNavigationCallback
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.json.JSONObject

internal class WebJsInterface(
    private val offerNavigationCallback: OfferNavigationCallback,
) {

    @JavascriptInterface
    fun onSurveyWallMessage(message: String?) {
        // Forwards a message from the survey wall to the SDK web view
        val webView = SdkCore.webView

        if (message != null && webView != null) {
            // JSONObject.quote turns the message into a quoted string literal with its quotes and
            // backslashes escaped.
            webView.evaluateJavascript("sdkMessageReceived(${JSONObject.quote(message)})")
        }
    }

    @JavascriptInterface
    fun onHandleOfferNavigation(message: String?) {
        val parser = Json {
            ignoreUnknownKeys = true
        }

        val payload = message?.let {
            // A JSON null literal decodes to a null payload, which the check below treats as
            // having no URL.
            parser.decodeFromString(TROfferNavigationPayload.serializer().nullable, it)
        }

        if (message != null && payload?.offerUrl != null) {
            offerNavigationCallback.invoke(payload.offerUrl)
        }
    }
}
