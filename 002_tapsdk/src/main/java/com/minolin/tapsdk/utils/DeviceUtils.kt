/*
 * Answers screen questions from system display metrics and resources: a tablet-size flag, display
 * size in dp, near-square and orientation checks, and foldable detection through a hinge sensor.
 * getDisplayDimensions combines isFoldableDevice and isFlat to halve the width of an open
 * foldable.
 */
package com.minolin.tapsdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import com.minolin.tapresearchkotlinsdk.R

object DeviceUtils {

    /**
     * Returns true if the device could be considered a tablet
     *
     * @param context: Refers the application context
     *
     * @return True in case value resource is true
     */
    internal fun isLargeScreenDevice(context: Context): Boolean {
        // runCatching swallows a missing resource or any other error, so the code falls through to
        // false.
        kotlin.runCatching {
            return context.resources.getBoolean(R.bool.isLargeScreenDevice)
        }

        return false
    }

    internal fun getDisplayDimensions(context: Context): String {
        // An open foldable reports half its width, with height first: 2208x1768 px at density 2
        // gives "884.0x552.0".
        return if (isFoldableDevice(context) && isFlat()) {
            val heightInDp = Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density
            val widthInDp = Resources.getSystem().displayMetrics.widthPixels / 2 / Resources.getSystem().displayMetrics.density
            "${heightInDp}x${widthInDp}"
        } else {
            val widthInDp = Resources.getSystem().displayMetrics.widthPixels / Resources.getSystem().displayMetrics.density
            val heightInDp = Resources.getSystem().displayMetrics.heightPixels / Resources.getSystem().displayMetrics.density
            "${widthInDp}x${heightInDp}"
        }
    }

    internal fun isFlat(): Boolean {
        // True when the short side is more than 70% of the long side; 1080x2400 checks 1080 > 1680
        // and gives false.
        if (Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels){
            return if (Resources.getSystem().displayMetrics.heightPixels > Resources.getSystem().displayMetrics.widthPixels * 0.7f){
                true
            }else{
                false
            }
        }else{
            return if (Resources.getSystem().displayMetrics.widthPixels > Resources.getSystem().displayMetrics.heightPixels * 0.7f){
                true
            }else{
                false
            }
        }
    }

    internal fun isPortrait(): Boolean {
        // A square display counts as portrait.
        return if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels){
            true
        }else{
            false
        }
    }

    internal fun isFoldableDevice(context: Context): Boolean{
        // A hinge angle sensor indicates a foldable device
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return try {
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE)
            } catch (t: Throwable) {
                false
            }
        }
        return false
    }
}
