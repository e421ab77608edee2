/*
 * Mutable holder for one SdkState, starting at not_started_yet; setState accepts any value without
 * checking transitions.
 */
package com.minolin.tapsdk.state;

public final class SdkStateHolder {
    private SdkState state = SdkState.not_started_yet;

    public SdkState getState() {
        return state;
    }

    public void setState(SdkState state) {
        this.state = state;
    }
}
