/*
 * Reports to the bridge's webViewLoader, if one is set, that content for a placement was
 * dismissed; a null tag is sent as an empty string, and any Throwable is caught and logged.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.utils.Logger

internal class ContentDismissedLambda(
    private val jsInterface: JavaScriptBridge, private val placement: TRPlacement
) {
    suspend operator fun invoke() {
        try {
            jsInterface.webViewLoader?.onMinoLinContentDismissed(placement.tag ?: "")
        } catch (e: Throwable) {
            Logger.log(
                "TRJSInterface.onMinoLinContentDismissedForPlacement",
                "callback failed: ",
                e,
                null
            )
        }
    }
}
