package com.minolin.tapsdk.internal

/** Pushes the new user id into the currently loaded web view; dropped when no view is up. */
internal class UpdateCurrentUserAction(private val userId: String) : () -> Unit {
    override fun invoke() {
        SdkCore.webView?.apply {
            // The id is embedded inside single quotes in the JavaScript call.
            executeJs("updateCurrentUser('$userId')")
        }
    }
}
