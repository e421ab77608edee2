/*
 * Notifies the app's ready listener that the SDK is ready.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants

internal suspend fun internalSdkReadyListenerCoroutine() {
    try {
        MinoLin.userSdkReadyListener.onMinoLinSdkReady()
    } catch (ex: Throwable) {
        // Any Throwable from the listener is logged remotely along with the current SDK state.
        RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "MinoLin.onMinoLinSdkReady",
            "userSdkReadyCallback failed. internal state: ${MinoLin.sdkStateHolder.state}", ex)
    }
}
