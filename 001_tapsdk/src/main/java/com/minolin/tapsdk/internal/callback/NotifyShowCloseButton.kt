/*
 * Tells the bridge's optional web view navigator to switch its back button to the close state, and
 * logs any throwable the navigator raises.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.utils.Logger

class NotifyShowCloseButton(
    private val owner: JavaScriptBridge,
) {

    operator fun invoke() {
        try {
            owner.webViewNavigator?.invoke(BackButtonStates.Close)
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "callback failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel = "TRJSInterface.showCloseButton"
    }
}
