/*
 * Two event categories, ERROR and LOG, with no extra data.
 */
package com.minolin.tapsdk.state;

public enum EventType {
    ERROR,
    LOG;
}
