/*
 * Passes the init payload to the bridge's onInitializedCallback when invoked; any Throwable from
 * the publisher's callback is caught and logged instead of propagating.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.utils.Logger

internal class AppInitializedLambda(
    private val jsInterface: JavaScriptBridge, private val model: TRInitPayload
) {
    suspend operator fun invoke() {
        try {
            jsInterface.onInitializedCallback.invoke(model)
        } catch (e: Throwable) {
            Logger.log(
                "TRJSInterface.onAppInitialized", "Publisher implementation failed: ", e, null
            )
        }
    }
}
