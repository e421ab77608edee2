package com.minolin.tapsdk.internal

import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRError

/** Holds an SDK error to report to the host app's error callback. */
internal class ReportErrorAction(private val error: TRError) : () -> Unit {
    override fun invoke() {
        // A throwing host callback is logged with the error code and init state instead of
        // propagating into the SDK.
        try {
            SdkCore.errorCallback.onMinoLinDidError(error)
        } catch (ex: Throwable) {
            Logger.logError(
                "MinoLin.onMinoLinDidError",
                "userErrorCallback failed. error: ${error.code} internal state: ${SdkCore.initState.state}",
                ex,
            )
        }
    }
}
