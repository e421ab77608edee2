/*
 * Shows a survey for a placement by calling a JavaScript function in SdkCore's web view once SDK
 * initialization is done. invoke suspends on InitWaiter while the state is initializing, then, on
 * the main thread, asks SdkCore.canShowContent, which also receives the error callback. If that
 * check passes, it installs both callbacks on the web view and sets SdkCore.placement before
 * running the script.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.PlacementStorage
import com.minolin.tapsdk.internal.utils.InitWaiter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ShowSurveyWhenReadyLambda(
    private val placement: String,
    private val errorCallback: TRErrorCallback,
    private val contentCallback: TRContentCallback,
    private val data: HashMap<*, *>?,
    private val surveyTag: String
) {
    suspend operator fun invoke() {
        // Any other state skips the wait and goes straight to the check.
        if (SdkCore.initState.value == SdkState.initializing) {
            InitWaiter.waitForInit()
        }
        withContext(Dispatchers.Main) {
            if (SdkCore.canShowContent(placement, errorCallback, "showSurveyForPlacement")) {
                // A null web view means nothing runs.
                SdkCore.webView?.apply {
                    this.contentCallback = this@ShowSurveyWhenReadyLambda.contentCallback
                    this.errorCallback = this@ShowSurveyWhenReadyLambda.errorCallback

                    // set current placement.
                    SdkCore.placement = PlacementStorage.getPlacement(placement)

                    // Null data becomes an empty string, so JavaScript receives ''.
                    val dataString = data?.let { JSONObject(it) } ?: ""
                    this.runJavascript(
                        "showSurveyForPlacement('${placement.escapeForJs()}', '${surveyTag.escapeForJs()}', '${dataString.toString().escapeForJs()}')"
                    )
                }
            }
        }
    }
}

// Escapes a value for use inside a single-quoted JavaScript string literal.
private fun String.escapeForJs(): String =
    replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
