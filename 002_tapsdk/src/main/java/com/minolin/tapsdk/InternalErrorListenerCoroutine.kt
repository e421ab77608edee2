/*
 * Delivers an SDK error to the app's registered error listener.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants

internal suspend fun internalErrorListenerCoroutine(error: TRError) {
    try {
        MinoLin.userErrorListener.onMinoLinDidError(error)
    } catch (ex: Throwable) {
        // Anything the listener throws is logged remotely with the error code and SDK state
        // instead of propagating.
        RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "MinoLin.onMinoLinDidError", "userErrorCallback failed. error: ${error.code} internal state: ${MinoLin.sdkStateHolder.state}", ex)
    }
}
