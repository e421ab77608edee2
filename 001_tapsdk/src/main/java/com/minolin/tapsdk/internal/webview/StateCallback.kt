package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.BackButtonState

/**
 * Wrapper for state callbacks.
 * Forwards state changes to the orchestrator's state listener, if one is set.
 */
internal class StateCallback(private val orchestrator: WebViewController) : (BackButtonState) -> Unit {
    override fun invoke(state: BackButtonState) {
        // The listener is read on each call, so replacing it takes effect immediately.
        orchestrator.stateListener?.invoke(state)
    }
}
