package com.minolin.tapsdk.internal.webview

import android.animation.ValueAnimator
import android.view.Window
import android.view.WindowManager

internal object ResizeDialogJob {
    /** Applies the animator's current value as the window height. */
    fun applyAnimatedHeight(
        params: WindowManager.LayoutParams?,
        window: Window?,
        animator: ValueAnimator,
    ) {
        params?.height = animator.animatedValue as Int
        // Changing params alone does nothing on screen; assigning them back to the window applies
        // the new height.
        window?.attributes = params
    }
}
