/*
 * Memberless BackButtonState subtype; callers share the static INSTANCE object.
 */
package com.minolin.tapsdk.internal.state;

public final class WebViewState extends BackButtonState{
    public static final WebViewState INSTANCE = new WebViewState();
}
