/*
 * Empty abstract root type shared by the state singletons and the height-carrying state.
 */
package com.minolin.tapsdk.internal.state;

public abstract class BackButtonState {
}
