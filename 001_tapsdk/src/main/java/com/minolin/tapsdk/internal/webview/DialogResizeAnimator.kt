/*
 * Resizes the dialog window to the dp height in a WebViewDimensionsState and pins the window to
 * the bottom-start corner. The pixel height is also written to activity.lockedOrientation. If
 * activity.dismissOnTouch is set, the flag is cleared and the height animates from the window's
 * current height over 20 ms. Otherwise the height is set at once.
 */
package com.minolin.tapsdk.internal.webview

import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.state.WebViewDimensionsState
import com.minolin.tapsdk.internal.utils.Logger

class DialogResizeAnimator(
    private val activity: TRDialogActivity,
    private val state: WebViewDimensionsState,
    private val dialog: Dialog,
) {
    fun resize(): Unit {
        val height = state.height
        // The !! means a null from dpToPx throws here, before the window is touched.
        val screenHeight = TRDialogActivity.dpToPx(height)!!
        activity.lockedOrientation = screenHeight

        val wlp: WindowManager.LayoutParams? = dialog.window?.attributes
        wlp?.gravity = Gravity.BOTTOM or Gravity.START
        dialog.window?.attributes = wlp

        if (activity.dismissOnTouch) {
            activity.dismissOnTouch = false
            // With no window, wlp is null, so the animation starts from 0 and each frame changes
            // nothing.
            val startHeight = wlp?.height ?: 0
            val valueAnimator = ValueAnimator.ofInt(startHeight, screenHeight)
            valueAnimator.apply {
                duration = 20
                addUpdateListener { animation ->
                    applyHeightAnimation(wlp, dialog.window, animation)
                }
            }
            // This is checked before start, so the animation style is set only when the window
            // already has the target height.
            if (wlp?.height == screenHeight) {
                wlp.windowAnimations = R.style.QuickQuestionsAnimation
            }
            valueAnimator.start()

            Logger.debug(
                "TRLog_DA",
                "UpdateWebViewDimensions. animations started." +
                    " dialog window height: ${wlp?.height} width: ${wlp?.width} ${wlp?.x},${wlp?.y}"
            )
        } else {
            wlp?.height = screenHeight
            dialog.window?.attributes = wlp

            Logger.debug(
                "TRLog_DA",
                "UpdateWebViewDimensions. dialog window height: " +
                    "${wlp?.height} width: ${wlp?.width} ${wlp?.x},${wlp?.y}"
            )
        }
    }

    private companion object {
        private fun applyHeightAnimation(
            wlp: WindowManager.LayoutParams?,
            window: Window?,
            animation: ValueAnimator,
        ) {
            // Each frame writes into the shared params object and reassigns it to the window,
            // because changing the object alone does not update a window that is already shown.
            wlp?.height = animation.animatedValue as Int
            window ?: return
            window.attributes = wlp
        }
    }
}
