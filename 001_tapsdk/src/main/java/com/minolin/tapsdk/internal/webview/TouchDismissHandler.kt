package com.minolin.tapsdk.internal.webview

import android.view.View
import com.minolin.tapsdk.internal.utils.Logger

/**
 * When invoked with `false`, the touch listener is detached, a remote event is posted,
 * Orca is restarted, and the activity is closed.
 */
internal class TouchDismissHandler(
    private val touchView: View,
    private val activity: TRDialogActivity,
    private val webViewHost: WebViewController,
) : (Boolean, String) -> Unit {

    override fun invoke(hasFocus: Boolean, reason: String) {
        // Only losing focus acts. The listener is removed first, so later touches cannot start a
        // second restart and close.
        if (!hasFocus) {
            touchView.setOnTouchListener(null)
            Logger.postRemoteEvent(
                tag = "TRDialogActivity.onTouchListener",
                message = "$reason. closing activity. message: ${activity.lastMessage}",
                null,
                eventTag = "orca_revive",
                eventAction = "revive_attempt",
                null
            )
            // Orca is restarted before the activity closes.
            webViewHost.restartOrca()
            activity.closeActivity()
        }
    }
}
