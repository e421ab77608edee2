/*
 * Exposes two methods to WebView JavaScript: one passes a message string into the orchestrator's
 * page through sdkMessageReceived, and the other decodes a JSON payload and hands its offer URL to
 * the constructor callback.
 */
package com.minolin.tapsdk.callback

import android.webkit.JavascriptInterface
import com.minolin.tapsdk.MinoLin
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
internal class TRSurveyInterface(
    private val offerNavigationCallback: (url: String) -> Unit
) {
    @JavascriptInterface
    fun onSurveyWallMessage(surveyMessagePayload: String?) {
        if (surveyMessagePayload != null) {
            // JsonPrimitive quoting escapes the text into one valid JS string literal, so a"b
            // becomes "a\"b".
            val messageLiteral = JsonPrimitive(surveyMessagePayload).toString()
            MinoLin.orchestrator?.evaluateJavascript("sdkMessageReceived($messageLiteral)")
        }
    }

    @JavascriptInterface
    fun onHandleOfferNavigation(offerNavigationPayload: String?) {
        val format = Json { ignoreUnknownKeys = true }
        val payload = offerNavigationPayload?.let {
            format.decodeFromString<TROfferNavigationPayload?>(it) }
        val url = payload?.offerUrl
        // Null input or a missing offer_url does nothing, while malformed JSON makes
        // decodeFromString throw.
        if (payload != null && url != null) {
            offerNavigationCallback(url)
        }
    }
}
