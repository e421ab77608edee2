/*
 * Loads a prepared URL into the controller's WebView and sets the SDK state to initializing when a
 * network is available. Otherwise it reports a no-internet TRError through the error callback and
 * leaves the state unchanged.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes

/**
 * Coroutine for loading orca url.
 */
internal class LoadOrcaUrlCoroutine(private val orchestrator: WebViewController,
                                    private val url: String) {
    operator fun invoke() {
        if (NetworkUtils.isNetworkAvailable(orchestrator.context)) {
            orchestrator.stateHolder.state = SdkState.initializing
            // With no WebView the state still becomes initializing, but nothing loads.
            orchestrator.webView?.loadUrl(url)
        } else {
            val errorCode = TapErrorCodes.NO_INTERNET_CONNECTION
            orchestrator.errorCallback.onMinoLinDidError(TRError(errorCode.code, errorCode.description))
        }
    }
}
