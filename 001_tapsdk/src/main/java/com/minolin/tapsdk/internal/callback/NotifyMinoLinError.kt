/*
 * Passes one TRError to the owning bridge's error callback, if one is registered, when the
 * instance is invoked.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRError

internal class NotifyMinoLinError(
    private val owner: JavaScriptBridge,
    private val error: TRError,
) {

    operator fun invoke() {
        // Any throwable from the callback is logged and swallowed, so it never reaches the caller.
        try {
            owner.errorCallback?.onMinoLinDidError(error)
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "callback failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel = "TRJSInterface.onMinoLinDidError"
    }
}
