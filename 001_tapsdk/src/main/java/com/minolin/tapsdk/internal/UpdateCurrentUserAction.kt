package com.minolin.tapsdk.internal

import org.json.JSONObject

/** Pushes the new user id into the currently loaded web view; dropped when no view is up. */
internal class UpdateCurrentUserAction(private val userId: String) : () -> Unit {
    override fun invoke() {
        SdkCore.webView?.apply {
            // The id is embedded as an escaped JavaScript string literal in the call.
            executeJs("updateCurrentUser(${JSONObject.quote(userId)})")
        }
    }
}
