package com.minolin.tapsdk.internal.state;

/**
 * Declared order fixes ordinals from NONE = 0 to ERROR = 4.
 */
public enum LogLevel {
    NONE,
    DEBUG,
    INFO,
    WARN,
    ERROR;
}
