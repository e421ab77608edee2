/*
 * BackButtonState subtype carrying one immutable height, set once at construction.
 */
package com.minolin.tapsdk.internal.state;

public final class WebViewDimensionsState extends BackButtonState{
    public final float height;

    public WebViewDimensionsState(float height) {
        this.height = height;
    }
}
