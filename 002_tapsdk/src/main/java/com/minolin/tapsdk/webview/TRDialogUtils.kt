package com.minolin.tapsdk.webview

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.minolin.tapsdk.models.configuration.Frame
import com.minolin.tapsdk.utils.DeviceUtils

internal object TRDialogUtils {
    // Escapes a value for use inside a single-quoted JavaScript string literal
    internal fun escapeForJs(value: String?): String =
        value.toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    private fun isBanner(frame: Frame): Boolean {
        // Any null coordinate means not a banner, so a null origLandscapeY skips the banner move.
        if (frame.x == null || frame.y == null ||
            frame.width == null || frame.height == null) {
            return false
        }
        val maxHeightDp = (Resources.getSystem().displayMetrics.heightPixels
                / Resources.getSystem().displayMetrics.density)

        // Is Banner: is small height, and is located in the bottom half of the screen
        if (frame.height!! < 100 && frame.y!! > maxHeightDp / 2) {
            return true
        }

        return false
    }

    internal fun adjustFramePosition(
        context: Context,
        frame: Frame,
        origPortraitY: Float?,
        origLandscapeY: Float?
    ) {
        // Frames on other devices are left unchanged.
        if (DeviceUtils.isFoldableDevice(context)) {
            // Center horizontally on the current screen width
            val maxWidthDp: Int = (Resources.getSystem().displayMetrics.widthPixels
                    / Resources.getSystem().displayMetrics.density).toInt()
            val width = frame.width ?: 0f
            // A null width counts as 0, which puts x at half the screen width. Example: a 411 dp
            // screen and a 300 dp frame give x = 55.5.
            frame.x =  (maxWidthDp - width) / 2

            // reset y to original y
            frame.y = origPortraitY

            // use landscape coordinates if applicable, else use default portrait coordinates
            if (!DeviceUtils.isFlat() && Resources.getSystem().configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                frame.y = origLandscapeY
            }

            // if is a banner, set y to 90% screen height
            if (isBanner(frame)) {
                // Checked after y is chosen, so the orientation-specific y decides banner status.
                // Example: 2400 px at density 3.0 gives y = 720 dp.
                frame.y = (Resources.getSystem().displayMetrics.heightPixels * 0.9f)/ Resources.getSystem().displayMetrics.density
            }
        }
    }
}
