/*
 * Sends a QuickQuestion's payload, not the question itself, to the bridge's optional
 * quick-question data callback when invoked.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.QuickQuestion

internal class NotifyQuickQuestionReceived(
    private val owner: JavaScriptBridge,
    private val question: QuickQuestion,
) {

    operator fun invoke() {
        // A throwable from the callback is logged and swallowed, and the call is skipped when no
        // callback is registered.
        try {
            owner.qqDataCallback?.onQuickQuestionDataReceived(question.payload)
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "Publisher implementation failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel =
            "TRJSInterface.onMinoLinDataReceived"
    }
}
