package com.minolin.tapsdk.internal.state;

public final class SdkStateHolder {
    /**
     * Starts as not_started_yet until something assigns a later state.
     */
    public SdkState state = SdkState.not_started_yet;
}
