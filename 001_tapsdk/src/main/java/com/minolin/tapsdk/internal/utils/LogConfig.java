/*
 * Static holder for the process-wide log level, ERROR until it is reassigned.
 */
package com.minolin.tapsdk.internal.utils;

import com.minolin.tapsdk.state.LogLevel;

public abstract class LogConfig {
    // Current log level
    public static LogLevel logLevel = LogLevel.ERROR;
}
