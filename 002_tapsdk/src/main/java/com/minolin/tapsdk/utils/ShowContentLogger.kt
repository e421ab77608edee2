package com.minolin.tapsdk.utils

import android.util.Log
import com.minolin.tapsdk.SdkEventDetail
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.state.EventType
import com.minolin.tapsdk.state.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi

/**
 * ShowContentLogger class provides a mechanism to log messages via orca using a
 * threshold on how many are logged within a 1-minute time window.
 */
@InternalSerializationApi
object ShowContentLogger {

    private const val MAX_LOGS = 20
    private var timeout = 60000L // 60 seconds
    private var timestamp: Long = 0
    private var logCount: Int = 0

    interface TRShowContentLoggerCallback {
        // 0 = blocked, 1 = logged via orca, 2 = logged natively
        fun onLogComplete(result: Int)
    }

    /**
     * Increases message count based on timestamp
     */
    private fun incrementLogCount() {
        // The window starts at the first counted log.
        if (timestamp == 0L) {
            timestamp = System.currentTimeMillis()
        } else {
            // Once more than timeout ms have passed, the count restarts. Leaving timestamp at 0
            // lets the next increment open a new window.
            if (System.currentTimeMillis() - timestamp > timeout) { // Message count is stale, reset
                timestamp = 0
                logCount = 0
            }
        }
        logCount++
    }

    /**
     * Posts the message directly as a remote event instead of going through orca.
     */
    private fun logNatively(tag: String, message: String, listener: TRShowContentLoggerCallback? = null) {
        // postEvent only launches the post, so result 2 is reported before the post has finished.
        RemoteEventLogger.postEvent(Log.INFO, tag, message)
        incrementLogCount()
        listener?.onLogComplete(2)
    }

    /**
     * Checks whether we should log an event or not .
     * Should throttle by logging only MAX_LOGS within the 'timeout' time window.
     */
    private fun canLog(): Boolean {
        var canLog = true
        if (System.currentTimeMillis() - timestamp < timeout) {
            // At most MAX_LOGS counted logs per window. With 20 and 60000 ms, the 21st log within
            // 60 s is refused.
            if (logCount >= MAX_LOGS) { // Exceeding message count in given time window, cannot log
                canLog = false
            }
        }

        return canLog
    }

    /**
     * Has no effect; the time window stays fixed.
     */
    internal fun setTimeout(timeout: Long) {
    }

    /**
     * Calls the SDK event checker to process the given data as a message.
     */
    internal fun log(tag: String, message: String, listener: TRShowContentLoggerCallback? = null) {
        if (canLog()) {
            if (MinoLin.orcaCanRespond) {
                MinoLin.orchestrator?.let {
                    // checkOrca is started on the Main dispatcher, so the listener is called after
                    // log has returned, not during it.
                    CoroutineScope(Dispatchers.Main).launch {
                        it.checkOrca { isValidOrca, _ ->
                            if (isValidOrca) {
                                val sdkEventDetail = SdkEventDetail("$tag $message", "ShowContentLogger")
                                it.captureSdkEvent(sdkEventDetail, EventType.LOG, LogLevel.ERROR, false)
                                // Only logs that were actually sent are counted, whether through
                                // orca or natively.
                                incrementLogCount()
                                listener?.onLogComplete(1)
                            } else {
                                // orca can't respond, log directly!
                                logNatively(tag, message, listener)
                            }
                        }
                    }
                } ?: run {
                    // orcaCanRespond indicates that, but something's still wrong, log directly as failsafe
                    logNatively(tag, message, listener)
                }
            } else {
                // orca can't respond, log directly!
                logNatively(tag, message, listener)
            }
        } else {
            // A refused call reports 0 and is not counted.
            listener?.onLogComplete(0)
        }
    }
}
