package com.minolin.tapsdk.internal

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.storage.PlacementStorage
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.InitWaiter
import com.minolin.tapsdk.internal.utils.TRLogger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Opens content for a placement once the SDK is ready. On the main thread it checks that
 * content can be shown and that a web view exists before asking it to show the placement.
 */
internal class ShowContentWhenReadyAction(
    private val activity: Activity?,
    private val contentCallback: TRContentCallback,
    private val errorCallback: TRErrorCallback,
    private val placementId: String,
    private val customData: HashMap<String, Any>?,
) {
    suspend operator fun invoke() {
        /*
         * Wait while the SDK is still initializing. If it did not become ready in time,
         * return an error.
         */
        if (SdkCore.initState.state == SdkState.initializing) {
            // Suspends until init settles or the waiter gives up; the state is re-read afterwards.
            InitWaiter.awaitInitialization()
            with(SdkCore.initState) {
                if (state != SdkState.initialized) {
                    val codes = TapErrorCodes.SDK_NOT_READY
                    // The state actually reached is appended to the error message.
                    errorCallback.onMinoLinDidError(TRError(codes.code, "${codes.errorMessage()} -> [${state}]"))
                    TRLogger.log(TAG, "sdk took too long to initialize. sdk-state: $state. placement: ${placementId}.")
                    return
                }
            }
        }

        // Any state other than initializing skips the wait and goes straight to this main-thread
        // check.
        withContext(Dispatchers.Main) {
            if (SdkCore.canShowContent(placementId, errorCallback, TAG)) {
                SdkCore.webView?.apply {
                    contentCallback = this@ShowContentWhenReadyAction.contentCallback
                    contentErrorCallback = this@ShowContentWhenReadyAction.errorCallback
                    // Held weakly so the SDK does not keep the activity alive; null when no
                    // activity was given.
                    SdkCore.activityRef = this@ShowContentWhenReadyAction.activity?.let { WeakReference(it) }

                    SdkCore.placement = PlacementStorage.getPlacement(placementId)
                    // Custom data becomes a JSON object string; with none, an empty string is
                    // sent.
                    val customDataJson = customData?.run { JSONObject(this) } ?: ""
                    executeJs("showContentForPlacement(${JSONObject.quote(placementId)}, ${JSONObject.quote(customDataJson.toString())})")
                }
            }
        }
    }

    private companion object {
        const val TAG = "showContentForPlacement"
    }
}
