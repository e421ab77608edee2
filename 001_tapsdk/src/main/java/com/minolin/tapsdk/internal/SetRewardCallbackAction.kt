package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.webview.WebViewController

/** Hands the callback to the current web view's callback handler and to the controller. */
internal class SetRewardCallbackAction(private val rewardCallback: TRRewardCallback) : () -> Unit {
    override fun invoke() {
        val webView = SdkCore.webView
        // With no web view, neither handler nor controller changes; a null handler still leaves
        // the controller updated.
        webView?.callbackHandler?.apply {
            this.rewardCallback = this@SetRewardCallbackAction.rewardCallback
        }
        if (webView != null) {
            WebViewController.setRewardCallback(rewardCallback)
        }
    }
}
