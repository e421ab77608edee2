/*
 * Applies back-button and dimension states from the web view to a NonActivityDialog and its Dialog
 * window. Given a BackButtonState, it either closes the owner, records which back button behaviour
 * applies, or handles a dimensions state. For a dimensions state it converts the height to pixels,
 * then on the main dispatcher pins the window to the bottom-start corner and sets its height,
 * animating only while the owner's doAnimation flag is set.
 */
package com.minolin.tapsdk.internal.webview

import android.animation.ValueAnimator
import android.app.Dialog
import android.view.Gravity
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.state.AbandonButtonState
import com.minolin.tapsdk.internal.state.BackButtonState
import com.minolin.tapsdk.internal.state.BackButtonStates
import com.minolin.tapsdk.internal.state.WebViewDimensionsState
import com.minolin.tapsdk.internal.state.WebViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reacts to web view state changes: dismisses the dialog, updates the back button state or resizes the dialog. */
internal class BridgeListener(
    private val owner: NonActivityDialog,
    private val dialog: Dialog,
) : (BackButtonState) -> Unit {

    override fun invoke(webViewState: BackButtonState) {
        with(owner) {
            when (webViewState) {
                is WebViewState -> dismissAndFinish()
                AbandonButtonState -> backButtonState = AbandonButtonState
                BackButtonStates -> backButtonState = BackButtonStates
                is WebViewDimensionsState -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        // The dpToPx result is forced non-null, so a null conversion throws inside
                        // the coroutine; the pixel height is saved on the owner before the window
                        // changes.
                        val height = dpToPx(webViewState.height)!!
                        dialogPreviousHeight = height

                        val window = dialog.window
                        val layoutParams = window?.attributes
                        layoutParams?.gravity = Gravity.START or Gravity.BOTTOM
                        window?.attributes = layoutParams

                        // only the first resize is animated
                        if (doAnimation) {
                            doAnimation = false
                            // Animates from the window's current height, or from 0 when the window
                            // has no attributes; for example 0 to 800 px over 20 ms, with each
                            // frame written back by ResizeDialogJob.
                            val starting = layoutParams?.height ?: 0
                            ValueAnimator.ofInt(starting, height).apply {
                                duration = 20
                                addUpdateListener { ResizeDialogJob.applyAnimatedHeight(layoutParams, window, it) }

                                // Checked once while the animator is built, before any frame runs,
                                // so the window animation style is set only when the current
                                // height already equals the target.
                                if (layoutParams?.height == height) {
                                    layoutParams.windowAnimations = R.style.QuickQuestionsAnimation
                                }
                            }.start()
                        } else {
                            layoutParams?.height = height
                            window?.attributes = layoutParams
                        }
                    }
                }

                else -> Unit
            }
        }
    }
}
