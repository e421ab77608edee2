/*
 * Builds one remote log event as JSON from the arguments plus current SdkCore state, then posts it
 * through HttpHelper with headers from ParameterStorage. The network call blocks on the caller's
 * dispatcher and its result is discarded. Every failure is swallowed, so callers learn nothing
 * about delivery.
 */
package com.minolin.tapsdk.internal.utils

import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.storage.ParameterStorage
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

internal suspend fun postEventCoroutine(
    tag: String,
    message: String,
    error: Throwable?,
    log_category: String?,
    log_category_detail: String?,
    event_data: JSONObject?
) {
    // Each branch yields 4, so log_level is 4 for every tag.
    val logLevel = when (tag) {
        "TR" -> 4
        "TRWebHandler" -> 4
        "TRWebHandler_WebApp" -> 4
        else -> 4
    }

    // With an error, the full stack trace follows the message after one space.
    val msg = if (error != null) {
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        "$message ${sw.toString()}"
    } else {
        message
    }
    try {
        val httpHelper = HttpHelper(headers = ParameterStorage.buildHeaders())
        val eventPayload = JSONObject().apply {
            put("log_level", logLevel)
            put("platform_type", "sdk")
            put("tag", tag)
            put("active_placement_tag", SdkCore.placement?.tag ?: "none")
            put("app_in_foreground", SdkCore.sdkReady)
            put("webview_type_open", SdkCore.webviewTypeOpen.value)
            put("message", msg)
            // The category fields and event_data are added only when non-null.
            log_category?.let { put("log_category", it) }
            log_category_detail?.let { put("log_category_detail", it) }

            if (event_data != null) {
                put("event_data", event_data)
            }
        }
        val eventPayloadString = eventPayload.toString()
        httpHelper.postPayload(eventPayloadString)
    } catch (t: Throwable) {
        // failures are ignored
    }
}
