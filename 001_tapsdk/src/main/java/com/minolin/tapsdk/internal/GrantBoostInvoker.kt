/*
 * Grants a boost for one placement when invoked as a function. If the survey impression has been
 * reported, it hands the listener to the shared web view and calls its grantBoost script.
 * Otherwise it sends an SDK_NOT_READY error response to the listener on the main thread.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRGrantBoostResponseListener
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class GrantBoostInvoker(private val placement: String,
                        private val listener: TRGrantBoostResponseListener?
): () -> Unit {
        override fun invoke() {
            if (SdkCore.surveysImpressionReported) {
                // If there is no web view, nothing is sent and the listener is never called.
                SdkCore.webView?.let { wv ->
                    wv.grantBoostListener = listener
                    // JSONObject.quote wraps the placement in double quotes and escapes it, so a
                    // value like a"b stays a single script string argument.
                    wv.callJs("grantBoost(${JSONObject.quote(placement)})")
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    // runCatching keeps a throwing listener from escaping the coroutine; the
                    // failure is only logged, together with the current init state.
                    runCatching {
                        val errorCode = TapErrorCodes.SDK_NOT_READY
                        val err = TRError(errorCode.code, errorCode.description)
                        val errorResponse = TRGrantBoostResponse(success = false, err = err)
                        listener?.onGrantBoostResponse(errorResponse)
                    }.onFailure { ex ->
                        Logger.e(
                            "MinoLin.grantBoost",
                            "exception occurred. internal state: ${SdkCore.initState.state}",
                            ex
                        )
                    }
                }
            }
        }
    }
