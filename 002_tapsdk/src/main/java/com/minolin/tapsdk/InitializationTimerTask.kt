/*
 * Reports an initialization timeout when invoked. It sends an INITIALIZATION_TIMEOUT error with
 * the current SDK state to the internal error listener, then posts that state to the remote event
 * log.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import com.minolin.tapsdk.utils.TapErrorCodes

internal object InitializationTimerTask : () -> Unit {

    override fun invoke() {
        // If an initialization response already arrived, there was no timeout, so nothing is
        // reported.
        if (MinoLin.initializationResponseReceived) return

        with(TapErrorCodes.INITIALIZATION_TIMEOUT) {
            MinoLin.internalErrorListener.onMinoLinDidError(
                TRError(
                    code,
                    "${errorMessage()} -> [${MinoLin.sdkStateHolder.state}]"
                )
            )
        }

        RemoteEventLogger.postEvent(
            TapConstants.REMOTE_LOG_LEVEL,
            "MinoLin.startTimerTask",
            "initialization timed out. internal state: ${MinoLin.sdkStateHolder.state}"
        )
    }
}
