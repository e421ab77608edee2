/*
 * When called with hasFocus false, it detaches the touch listener so no further touches arrive. It
 * then posts an orca_revive event with the reason and the dialog's pending message, restarts Orca
 * and dismisses the dialog. A true value does nothing.
 */
package com.minolin.tapsdk.internal.webview

import android.view.View
import com.minolin.tapsdk.internal.utils.Logger

class TouchListener(
    private val touchView: View,
    private val dialogHost: NonActivityDialog,
    private val webViewHost: WebViewController,
) : (Boolean, String) -> Unit {
    override fun invoke(hasFocus: Boolean, reason: String) {
        if (!hasFocus) {
            touchView.setOnTouchListener(null)
            Logger.postRemoteEvent(
                tag = "TRDialogNonActivity.onTouchListener",
                message = "$reason. closing dialog. message: ${dialogHost.pendingMessage}",
                null,
                eventTag = "orca_revive",
                eventAction = "revive_attempt",
                null
            )
            webViewHost.restartOrca()
            dialogHost.dismissAndFinish()
        }
    }
}
