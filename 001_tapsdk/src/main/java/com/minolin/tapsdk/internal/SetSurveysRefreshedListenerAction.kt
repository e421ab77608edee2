package com.minolin.tapsdk.internal

import com.minolin.tapsdk.callback.TRSurveysRefreshedListener

/** Wires the refresh listener into the current web view's callback handler. */
internal class SetSurveysRefreshedListenerAction(private val listener: TRSurveysRefreshedListener) : () -> Unit {
    override fun invoke() {
        // Does nothing when no web view or callback handler exists yet.
        SdkCore.webView?.callbackHandler?.apply {
            surveysRefreshedListener = listener
        }
    }
}
