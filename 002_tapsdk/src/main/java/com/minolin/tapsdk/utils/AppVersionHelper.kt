/*
 * Reads the app's own version name and long version code, and returns null if the lookup fails or
 * no name is set.
 */
package com.minolin.tapsdk.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

object AppVersionHelper {
    data class AppVersion(val versionName: String, val versionNumber: Long) {}

    fun getAppVersion(context: Context) : AppVersion? {
        return try {
            // API 33 and later need the PackageInfoFlags overload; flags 0 ask for no extra data.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }

            // A null versionName makes the whole function return null, not an empty-named version.
            AppVersion(packageInfo.versionName ?: return null, PackageInfoCompat.getLongVersionCode(packageInfo))
        } catch (t: Throwable) {
            null
        }
    }
}
