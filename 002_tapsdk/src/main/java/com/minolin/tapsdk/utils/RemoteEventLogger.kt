/*
 * Sends SDK log events to a remote HTTP endpoint as JSON without blocking the caller. postEvent
 * starts a coroutine on the IO dispatcher for each call and passes its arguments to
 * internalPostEvent. That method appends any throwable's stack trace to the message and reads
 * placement, foreground and webview state from MinoLin at send time, not at call time. It posts
 * the payload through HttpHelper with headers from ParameterStorage. Any failure is caught and
 * only logged locally.
 */
package com.minolin.tapsdk.utils

import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.storage.ParameterStorage
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi
import org.json.JSONObject

@InternalSerializationApi
object RemoteEventLogger {

    private const val TAG = "TRLog_REL"

    private val DEBUG_EVENT_END_POINT = "https://hoth.sdk-vendor.example/supply_api/v4/events"

    private val PROD_EVENT_END_POINT = "https://api.sdk-vendor.example/supply_api/v4/events"

    private fun internalPostEvent(
        logLevel: Int,
        tag: String,
        message: String,
        throwable: Throwable? = null,
        logCategory: String? = null,
        logCategoryDetail: String? = null
    ) {
        val eventPostUrl = PROD_EVENT_END_POINT
        // The trailing space separates the message from a stack trace appended below.
        var logMessage = "$message "

        throwable?.let {
            val sw = StringWriter()
            it.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            logMessage += exceptionAsString
        }

        try {
            val httpHelper = HttpHelper(eventPostUrl, ParameterStorage.refreshHeaders())
            val eventPayload = JSONObject()
            eventPayload.put("log_level", logLevel)
            eventPayload.put("platform_type", "sdk")
            eventPayload.put("tag", tag)
            // Without a current placement the field is sent as "none" rather than omitted.
            eventPayload.put("active_placement_tag", MinoLin.currentPlacement?.tag ?: "none")
            eventPayload.put("app_in_foreground", MinoLin.appInForeground)
            eventPayload.put("webview_type_open", MinoLin.webviewTypeOpen.value)
            eventPayload.put("message", logMessage)
            // Null categories leave their keys out of the payload instead of sending JSON null.
            if (logCategory != null) {
                eventPayload.put("log_category", logCategory)
            }
            if (logCategoryDetail != null) {
                eventPayload.put("log_category_detail", logCategoryDetail)
            }

            val response = httpHelper.post(eventPayload.toString())
            LogUtils.internal(TAG, "posted remote event to $eventPostUrl response: $response eventPayload: $eventPayload")
        } catch (t: Throwable) {
            LogUtils.internal(TAG, "internalPostEvent failed: $t")
        }
    }

    fun postEvent(
        severity: Int,
        subsystem: String,
        message: String,
        throwable: Throwable? = null,
        eventName: String? = null,
        stepName: String? = null
    ) {
        // Each call gets its own new scope, so events are fire-and-forget and may arrive out of
        // order.
        CoroutineScope(Dispatchers.IO).launch {
            // eventName and stepName are sent as log_category and log_category_detail.
            internalPostEvent(severity, subsystem, message, throwable, eventName, stepName)
        }
    }
}
