/*
 * Asks the bridge's web view navigator, if one is set, to show the abandon button by passing
 * AbandonButtonState.Show, and logs failures in the navigator instead of throwing them.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.AbandonButtonState
import com.minolin.tapsdk.internal.utils.Logger

class NotifyShowAbandonButton(
    private val owner: JavaScriptBridge,
) {

    operator fun invoke() {
        try {
            owner.webViewNavigator?.invoke(AbandonButtonState.Show)
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "callback failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel = "TRJSInterface.showAbandonButton"
    }
}
