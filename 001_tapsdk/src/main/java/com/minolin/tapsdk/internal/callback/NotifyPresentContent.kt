/*
 * Forwards a content string to the bridge's presentation callback when invoked, logging any
 * throwable instead of rethrowing it.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.Logger

internal class NotifyPresentContent(
    private val owner: JavaScriptBridge,
    private val content: String,
) {

    operator fun invoke() {
        try {
            // Unlike the nullable callbacks in the other notifiers, this callback is called
            // without a null check.
            owner.presentationCallback.invoke(content)
        } catch (e: Throwable) {
            Logger.logError(logMessageLabel, "callback failed: ", e)
        }
    }

    private companion object {
        const val logMessageLabel =
            "TRJSInterface.presentContentWithConfiguration"
    }
}
