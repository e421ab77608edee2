/*
 * Immutable pair of app version name and numeric version. Equality compares both fields and the
 * hash combines them with a 31 multiplier, so equal instances hash alike and work as map keys.
 */
package com.minolin.tapsdk.internal.utils

class AppVersionInfo (val versionName: String, val versionNumber: Long) {
  override fun toString(): String {
    return "AppVersion(versionName=$versionName, versionNumber=$versionNumber)"
  }

  override fun hashCode(): Int {
    var result = versionName.hashCode()
    result = 31 * result + versionNumber.hashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AppVersionInfo) return false

    if (versionName != other.versionName) return false
    if (versionNumber != other.versionNumber) return false

    return true
  }

}
