/*
 * Gates Android logging on one shared level. d, e and i write to Log, with "[TR] " before the tag,
 * only while currentLogLevel is DEBUG, and otherwise they return -1 without logging.
 */
package com.minolin.tapsdk.utils

import android.util.Log
import com.minolin.tapsdk.state.LogLevel

internal class LogUtils {

    companion object {

        /**
         * Starts at ERROR, so nothing is logged, errors included, until a caller sets DEBUG.
         */
        var currentLogLevel: LogLevel = LogLevel.ERROR

        fun d(tag: String, message: String): Int {
            return if (currentLogLevel == LogLevel.DEBUG) {
                Log.d("[TR] $tag", message)
            } else {
                -1
            }
        }

        fun e(tag: String, message: String, error: Throwable? = null): Int {
            return if (currentLogLevel == LogLevel.DEBUG) {
                Log.e("[TR] $tag", message, error)
            } else {
                -1
            }
        }

        fun i(tag: String, message: String, error: Throwable? = null): Int {
            return if (currentLogLevel == LogLevel.DEBUG) {
                Log.i("[TR] $tag", message, error)
            } else {
                -1
            }
        }

        // Internal logging is disabled; messages are discarded.
        fun internal(tag: String, message: String): Int {
            return -1
        }
    }
}
