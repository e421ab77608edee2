/*
 * Applies each BackButtonState sent to this callback to TRWebViewActivity: a WebViewState finishes
 * the activity, the two back-button states are stored in wallState, and a dimensions update is
 * ignored.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.AbandonButtonState
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.WebViewDimensionsState
import com.minolin.tapsdk.internal.state.WebViewState

/**
 * Handles BackButtonState notifications for [TRWebViewActivity].
 */
internal class ActivityCallbacks(
    private val activity: TRWebViewActivity,
) : (BackButtonState) -> Unit {

    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is WebViewState -> activity.finish()
            AbandonButtonState -> activity.wallState = AbandonButtonState
            BackButtonStates -> activity.wallState = BackButtonStates
            is WebViewDimensionsState -> Unit // no-op for full-screen activity
        }
    }
}
