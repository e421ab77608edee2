/*
 * Reads the host app's version name and long version code from PackageManager. It returns null
 * when the name is absent or any lookup fails, so callers get either both values or none.
 */
package com.minolin.tapsdk.internal.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

object AppInfoProvider {

  fun getAppVersion(context: Context): AppVersionInfo? {
    return try {
      val packageManager = context.packageManager
      val packageName = context.packageName

      // Android 13 added the PackageInfoFlags overload; earlier releases use the deprecated
      // int-flags call.
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
      }

      val versionName = packageInfo.versionName
      val versionCode =  PackageInfoCompat.getLongVersionCode(packageInfo)
      if (versionName != null) {
        AppVersionInfo(versionName, versionCode)
      } else {
        null
      }
    } catch (_: Throwable) {
      null
    }
  }
}
