package com.minolin.tapsdk

import com.minolin.tapsdk.utils.RemoteEventLogger

internal suspend fun internalSdkReadyListenerCoroutine() {
    // Any exception from the user's ready callback is logged remotely and swallowed.
    try {
        MinoLin.userSdkReadyListener.onMinoLinSdkReady()
    } catch (ex: Throwable) {
        RemoteEventLogger.postEvent(4, "MinoLin.onMinoLinSdkReady",
            "userSdkReadyCallback failed. internal state: ${MinoLin.sdkStateHolder.state}", ex)
    }
}
