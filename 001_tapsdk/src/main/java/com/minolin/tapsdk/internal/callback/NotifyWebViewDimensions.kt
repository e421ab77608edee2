/*
 * Forwards new dialog dimensions to the bridge's web view navigator as a WebViewDimensionsState,
 * and logs any failure instead of throwing it.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.configuration.DialogDimensions
import com.minolin.tapsdk.internal.state.WebViewDimensionsState
import com.minolin.tapsdk.internal.utils.Logger

internal class NotifyWebViewDimensions(
    private val owner: JavaScriptBridge,
    private val dimensions: DialogDimensions,
) {

    operator fun invoke() {
        try {
            // Only the size of the DialogDimensions is passed on, and the call is skipped when no
            // navigator is set.
            owner.webViewNavigator?.invoke(WebViewDimensionsState(dimensions.size))
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "callback failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel =
            "TRJSInterface.updateWebViewDimensions"
    }
}
