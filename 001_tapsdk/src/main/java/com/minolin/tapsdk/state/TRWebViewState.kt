package com.minolin.tapsdk.state

/**
 * What the orchestrator page asks of the open web view (wall or interstitial).
 */
sealed class TRWebViewState {
    object CloseWebView : TRWebViewState()
    object ShowAbandonButton : TRWebViewState()
    object ShowCloseButton : TRWebViewState()
    data class UpdateWebViewDimensions(val height: Float) : TRWebViewState()
}
