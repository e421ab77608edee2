/*
 * Reports a NOT_INITIALIZED error to the caller's callback when user attributes cannot be sent.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import com.minolin.tapsdk.utils.TapErrorCodes

internal suspend fun sendUserAttributesErrorCoroutine(errorCallback: TRErrorCallback) {
    try {
        // Both the code and the description come from the NOT_INITIALIZED entry.
        errorCallback.onMinoLinDidError(TapErrorCodes.NOT_INITIALIZED.run {
            TRError(code, description)
        })
    } catch (ex: Throwable) {
        // A throwing callback is logged remotely rather than rethrown.
        RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "MinoLin.sendUserAttributes", "exception occurred. internal state: ${MinoLin.sdkStateHolder.state}", ex)
    }
}
