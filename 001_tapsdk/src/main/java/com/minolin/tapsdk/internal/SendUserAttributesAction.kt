/*
 * Forwards one attribute key and a nullable Boolean to the web view's JavaScript
 * sendUserAttributes once a surveys impression is reported. Before that, the error callback gets
 * SDK_NOT_READY on the main thread.
 */
package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Sends user attribute changes into the web view; fails fast while the web view is not up yet. */
internal class SendUserAttributesAction(
    private val errorCallback: TRErrorCallback,
    private val attributeKey: String,
    private val attributeValue: Boolean?,
) : () -> Unit {
    override fun invoke() {
        // The gate is surveysImpressionReported, not initState. If it is true but webView is null,
        // nothing happens and no error is sent.
        if (SdkCore.surveysImpressionReported) {
            SdkCore.webView?.apply {
                attributesErrorCallback = this@SendUserAttributesAction.errorCallback
                // The key is quoted as a JS string, but the value is interpolated raw, so null
                // becomes the literal null.
                executeJs("sendUserAttributes(${JSONObject.quote(attributeKey)}, $attributeValue)")
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val codes = TapErrorCodes.SDK_NOT_READY
                    errorCallback.onMinoLinDidError(TRError(codes.code, codes.description))
                } catch (t: Throwable) {
                    // A throwing host callback is logged together with the init state instead of
                    // being propagated.
                    Logger.logError(
                        "MinoLin.sendUserAttributes",
                        "exception occurred. internal state: ${SdkCore.initState.state}",
                        t,
                    )
                }
            }
        }
    }
}
