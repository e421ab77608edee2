/*
 * Invoked as a no-argument function; when SdkCore.initializing is false it sends a TRError to
 * SdkCore.initErrorCallback, then logs the current value of SdkCore.initState.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.internal.utils.Logger

object InitTimeoutTask : () -> Unit {
    override fun invoke() {
        if (!SdkCore.initializing) {
            val errorMessage = "internal initialization timeout"
            SdkCore.initErrorCallback.onMinoLinDidError(
                TRError(-9999999, errorMessage)
            )
            Logger.log(
                "MinoLin.startTimerTask",
                "initialization timed out. internal state: ${SdkCore.initState.value}",
                null
            )
        }
    }
}
