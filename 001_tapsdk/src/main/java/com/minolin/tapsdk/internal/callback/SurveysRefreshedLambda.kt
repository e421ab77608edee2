/*
 * Notifies the given listener that surveys were refreshed for a placement id; if the listener
 * throws, the Throwable goes to Logger.postRemoteEvent with the placement id in the message
 * instead of propagating.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.internal.utils.Logger

internal class SurveysRefreshedLambda(
    private val listener: TRSurveysRefreshedListener, private val placementId: String
) {
    suspend operator fun invoke() {
        try {
            listener.onSurveysRefreshedForPlacement(placementId)
        } catch (e: Throwable) {
            Logger.postRemoteEvent(
                "TRJSInterface.onSurveysRefreshedForPlacement",
                "callback failed ($placementId): ",
                e,
                null
            )
        }
    }
}
