/*
 * Fire-and-forget remote logging. Each postRemoteEvent call starts a new coroutine on the IO
 * dispatcher that passes tag, message, error and both category strings to
 * RemoteEventLogger.postEvent at TapConstants.REMOTE_LOG_LEVEL. The call returns at once and never
 * reports the outcome.
 */
package com.minolin.tapsdk.internal.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants
import org.json.JSONObject

object Logger {

    fun postRemoteEvent(
        tag: String,
        message: String,
        error: Throwable? = null,
        log_category: String? = null,
        log_category_detail: String? = null,
        event_data: JSONObject? = null
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, tag, message, error, log_category, log_category_detail)
        }
    }
}
