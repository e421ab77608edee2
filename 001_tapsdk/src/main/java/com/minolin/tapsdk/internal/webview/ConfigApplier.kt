/*
 * Positions a dialog frame in dp, but only on devices with a hinge sensor; on other devices the
 * frame is left as passed in. The frame's width is centred on the display width, y comes from the
 * caller's compatible height or width, and short frames in the lower half move to 90% of the
 * display height.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import com.minolin.tapsdk.internal.models.configuration.Frame
import com.minolin.tapsdk.internal.utils.DeviceUtils

internal object ConfigApplier {
    /**
     * Centers the frame horizontally and sets its vertical position for the current device and orientation.
     *
     * @param context The activity context
     * @param frame Frame configuration to update
     */
    fun applyDialogFrame(context: Activity, frame: Frame, compatibleHeight: Float?, compatibleWidth: Float?) {
        if (DeviceUtils.hasHingeSensor(context)) {
            val devWidth = (Resources.getSystem().displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density).toInt()
            // Display width is truncated to whole dp: 1080 px at density 2.625 gives 411, so a 300
            // dp frame gets x = 55.5; a null width counts as 0.
            frame.x = (devWidth - (frame.width ?: 0f)) / 2
            frame.y = if (DeviceUtils.isTabletAspectRatio()) {
                compatibleHeight
            } else {
                when (Resources.getSystem().configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        compatibleHeight
                    }

                    else -> {
                        compatibleWidth
                    }
                }
            }
            val xStart = frame.x
            val yStart = frame.y
            val height = frame.height
            val width = frame.width
            if (xStart != null && yStart != null && height != null && width != null) {
                // Only frames under 100 dp tall are moved, and only when all four values are
                // non-null; with 2400 px at density 2.625 (914.3 dp), a y of 600 exceeds 457.1 and
                // becomes 822.9.
                if (height < 100) {
                    if (yStart > (Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density) / 2) {
                        frame.y = ((Resources.getSystem().displayMetrics.heightPixels * 0.9f) / Resources.getSystem().displayMetrics.density)
                    }
                }
            }
        }
    }
}
