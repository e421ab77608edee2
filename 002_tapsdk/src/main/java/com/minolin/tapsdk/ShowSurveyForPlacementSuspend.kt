/*
 * Shows a survey for a placement through the orchestrator's JavaScript showSurveyForPlacement
 * call, passing the quoted placement tag, survey id and serialized custom parameters. Unlike the
 * content path, it does not check the state after waiting for initialization.
 * canShowContentForPlacementPrivate alone decides whether to continue.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.TRHelper
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Waits for a running initialization to finish, then shows the survey for the placement on the main thread.
 */
internal suspend fun MinoLin.showSurveyForPlacementSuspend(
    placementTag: String,
    errorListener: TRErrorCallback,
    contentListener: TRContentCallback?,
    customParameters: HashMap<String, Any>?,
    surveyId: String
) {
    if (sdkStateHolder.state == SdkState.initializing) {
        TRHelper.waitWhileInitializing()
    }

    withContext(Dispatchers.Main) {
        if (!canShowContentForPlacementPrivate(
                placementTag,
                errorListener,
                "showSurveyForPlacement"
            )
        ) {
            // On rejection, only the error listener passed to the check is involved, and no
            // orchestrator fields change.
            return@withContext
        }
        // Only the callbacks and the current placement are updated here. The stored parent
        // activity reference is left as it was.
        orchestrator?.let {
            it.contentCallback = contentListener
            it.showContentForPlacementErrorCallback = errorListener
            currentPlacement = PlacementStorage.getPlacementByTag(placementTag)
            it.evaluateJavascript(
                "showSurveyForPlacement(${JSONObject.quote(placementTag)}, ${JSONObject.quote(surveyId)}, ${JSONObject.quote(convertToAny(customParameters).toString())})"
            )
        }
    }
}
