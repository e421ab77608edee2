/*
 * Memberless BackButtonState subtype, reused through its static INSTANCE field.
 */
package com.minolin.tapsdk.internal.state;

public final class BackButtonStates extends BackButtonState {
    public static final BackButtonStates INSTANCE = new BackButtonStates();
}
