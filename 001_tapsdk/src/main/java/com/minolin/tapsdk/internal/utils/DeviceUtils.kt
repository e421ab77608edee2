package com.minolin.tapsdk.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.webview.TRWebViewActivity

internal object DeviceUtils {

    fun hasHingeSensor(context: Context): Boolean {
        // FEATURE_SENSOR_HINGE_ANGLE exists only from API 30, so earlier devices report no hinge.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
            } catch (t: Throwable) {
                false
            }
        } else {
            false
        }
    }

// True when the shorter screen side is more than 70% of the longer side
    fun isTabletAspectRatio(): Boolean {
        // Uses the whole display, not the app window. For example, 1800x2200 gives 1800 > 1540,
        // which is true; 1600x2560 gives 1600 > 1792, which is false.
        return if (Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels) {
            Resources.getSystem().displayMetrics.heightPixels > Resources.getSystem().displayMetrics.widthPixels * 0.7f
        } else {
            Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels * 0.7f
        }
    }

    /**
     * Get the screen size in dp.
     * On devices with a hinge sensor and a tablet aspect ratio the height and half the width are returned,
     * otherwise the width and the height.
     * @return String containing the two sizes in dp joined by 'x'
     * */
    fun getScreenSizeDp(context: Context): String {
        // This branch puts height first, then half the width: 2200x1800 px at density 2.0 gives
        // "900.0x550.0", while the other branch gives "1100.0x900.0".
        return if (hasHingeSensor(context) && isTabletAspectRatio()) {
            val height = Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density
            // Integer halving happens before the division by density.
            val width = Resources.getSystem().displayMetrics.widthPixels / 2 / Resources.getSystem().displayMetrics.density
            "${height}x${width}"

        } else {
            val width = Resources.getSystem().displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density
            val height = Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density
            "${width}x${height}"
        }
    }

    fun isLargeScreenDevice(context: TRWebViewActivity): Boolean {
        return try {
            // A missing resource or any lookup failure reads as false.
            context.resources.getBoolean(R.bool.isLargeScreenDevice)
        } catch (t: Throwable) {
            false
        }
    }

}
