/*
 * Log levels in declaration order, from NONE first to ERROR last.
 */
package com.minolin.tapsdk.state;

public enum LogLevel {
    NONE,
    DEBUG,
    INFO,
    WARN,
    ERROR;
}
