/*
 * SDK lifecycle states, starting at not_started_yet and ending in success or failure.
 */
package com.minolin.tapsdk.state;

public enum SdkState {
    not_started_yet,
    initializing,
    initialized,
    initialization_failed
}
