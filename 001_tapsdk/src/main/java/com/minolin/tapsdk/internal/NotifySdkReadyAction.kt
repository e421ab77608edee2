package com.minolin.tapsdk.internal

import com.minolin.tapsdk.internal.utils.Logger

/** Notifies the host app once the SDK reaches the ready state. */
internal class NotifySdkReadyAction : () -> Unit {
    override fun invoke() {
        // An exception from the host's ready callback is logged with the init state rather than
        // propagating.
        try {
            SdkCore.sdkReadyCallback.onMinoLinSdkReady()
        } catch (ex: Throwable) {
            Logger.logError(
                "MinoLin.onMinoLinSdkReady",
                "userSdkReadyCallback failed. internal state: ${SdkCore.initState.state}",
                ex,
            )
        }
    }
}
