/*
 * Delivers a grant-boost response to the listener held by SdkCore.webView; if the web view or the
 * listener is null nothing happens, and a Throwable from the listener is logged, not rethrown.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRGrantBoostResponse

internal class GrantBoostResponseLambda(
    private val response: TRGrantBoostResponse
) {
    suspend operator fun invoke() {
        try {
            SdkCore.webView?.grantBoostResponseListener?.onGrantBoostResponse(response)
        } catch (e: Throwable) {
            Logger.log("TRJSInterface.onGrantBoostResponse", "publisher implementation failed: ", e, null)
        }
    }
}
