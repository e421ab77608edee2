/*
 * Memberless BackButtonState subtype with one shared static INSTANCE for reuse.
 */
package com.minolin.tapsdk.internal.state;

public final class AbandonButtonState extends BackButtonState{
    public static final AbandonButtonState INSTANCE = new AbandonButtonState();
}
