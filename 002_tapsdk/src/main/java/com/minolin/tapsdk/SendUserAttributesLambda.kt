/*
 * Sends user attributes through the orchestrator's script when it can respond, and otherwise
 * reports a not-initialized error on the main thread.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SendUserAttributesLambda(
    private val errorCallback: TRErrorCallback,
    private val escapedUserAttributesJson: String,
    private val clearPreviousAttributes: Boolean?
) : Function0<Unit> {
    override fun invoke() {
        // If orcaCanRespond is true but orchestrator is null, nothing is sent and no error is
        // reported.
        if (MinoLin.orcaCanRespond) {
            MinoLin.orchestrator?.let { orchestrator ->
                orchestrator.sendUserAttributesErrorCallback = errorCallback
                // The JSON sits inside single quotes, so it must arrive escaped, and a null
                // clearPreviousAttributes is written as the literal null.
                orchestrator.evaluateJavascript("sendUserAttributes('$escapedUserAttributesJson', $clearPreviousAttributes)")
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                sendUserAttributesErrorCoroutine(errorCallback)
            }
        }
    }
}
