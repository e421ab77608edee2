/*
 * Shows content for a placement by calling the orchestrator's JavaScript showContentForPlacement
 * with the quoted tag and serialized custom parameters. If the SDK is still initializing, the
 * coroutine first waits in TRHelper.waitWhileInitializing. The callbacks, the parent activity
 * reference and the current placement are stored before the script runs.
 */
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.storage.PlacementStorage
import com.minolin.tapsdk.utils.ShowContentLogger
import com.minolin.tapsdk.utils.TRHelper
import com.minolin.tapsdk.utils.TapErrorCodes
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Waits for a running initialization to finish, then shows the placement's content on the main thread.
 */
internal suspend fun MinoLin.showContentForPlacementSuspend(
    tag: String,
    errorCallback: TRErrorCallback,
    contentCallback: TRContentCallback?,
    optionalParentActivity: Activity?,
    customParameters: HashMap<String, Any>?
) {
    if (sdkStateHolder.state == SdkState.initializing) {
        TRHelper.waitWhileInitializing()

        // After the wait, any state other than initialized is reported to the caller as
        // NOT_INITIALIZED, logged with the placement tag, and ends the call.
        if (sdkStateHolder.state != SdkState.initialized) {
            with(TapErrorCodes.NOT_INITIALIZED) {
                errorCallback.onMinoLinDidError(TRError(code, "${errorMessage()} -> [${sdkStateHolder.state}]"))
            }

            ShowContentLogger.log("showContentForPlacement", "sdk took too long to initialize. sdk-state: ${sdkStateHolder.state}. placement: $tag.")
            return
        }
    }

    // The permission check, the field updates and the script call all run on Dispatchers.Main.
    withContext(Dispatchers.Main) {
        if (canShowContentForPlacementPrivate(tag, errorCallback, "showContentForPlacement")) {
            // With no orchestrator, nothing is shown and no callback is invoked, even though the
            // check above passed.
            orchestrator?.let {
                it.contentCallback = contentCallback
                it.showContentForPlacementErrorCallback = errorCallback
                // A null activity replaces any previously stored reference with null. The weak
                // reference does not keep the activity from being collected.
                MinoLin.activityWeakReference = optionalParentActivity?.let { WeakReference(optionalParentActivity) }
                currentPlacement = PlacementStorage.getPlacementByTag(tag)
                // The custom parameters are converted and turned into a string first, then quoted,
                // so the script receives them as a string literal rather than an object.
                it.evaluateJavascript(
                    "showContentForPlacement(${JSONObject.quote(tag)}, ${JSONObject.quote(convertToAny(customParameters).toString())})"
                )
            }
        }
    }
}
