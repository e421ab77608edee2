/*
 * Tells the bridge's webViewNavigator, if one is set, that the web view is CLOSED; any Throwable
 * from that call is logged rather than rethrown.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.WebViewState
import com.minolin.tapsdk.internal.utils.Logger

internal class CloseWebViewLambda(private val jsInterface: JavaScriptBridge) {
    suspend operator fun invoke() {
        try {
            jsInterface.webViewNavigator?.invoke(WebViewState.CLOSED)
        } catch (e: Throwable) {
            Logger.log("TRJSInterface.closeWebView", "callback failed: ", e, null)
        }
    }
}
