/*
 * Applies each BackButtonState to TRDialogActivity and its Dialog. A WebViewState closes the
 * activity through closeActivity, and the back-button states go into backButtonState. A dimensions
 * update resizes the dialog window.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Dialog
import com.minolin.tapsdk.internal.state.AbandonButtonState
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.WebViewDimensionsState
import com.minolin.tapsdk.internal.state.WebViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DialogBinder(
    private val activity: TRDialogActivity,
    private val dialog: Dialog,
) : (BackButtonState) -> Unit {
    override fun invoke(webViewState: BackButtonState) {
        when (webViewState) {
            is WebViewState -> {
                activity.closeActivity()
            }
            AbandonButtonState -> activity.backButtonState = AbandonButtonState
            BackButtonStates -> activity.backButtonState = BackButtonStates
            is WebViewDimensionsState -> {
                // Each update gets a new main-dispatcher scope, so the window is changed on the UI
                // thread from whatever thread calls invoke, and nothing cancels the resize.
                CoroutineScope(Dispatchers.Main).launch {
                    DialogResizeAnimator(activity, webViewState, dialog).resize()
                }
            }
        }
    }
}
