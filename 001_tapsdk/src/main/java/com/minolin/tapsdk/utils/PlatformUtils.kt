/*
 * Works out at runtime which host framework embeds the SDK by probing for known classes through
 * reflection, and reports a platform label and a version string. devPlatform and devVersion use
 * the same precedence: the Unity player class wins over the React Native classes, and plain
 * Android is the fallback. Version lookups read a public String field by reflection and fall back
 * to "3.6.4" when it cannot be read or is null. No state is kept, so every call repeats the class
 * probes.
 */
package com.minolin.tapsdk.utils

object PlatformUtils {

    private const val TAG = "TRLog_Vers"

    internal fun devPlatform(): String {
        return when {
            isUnity() -> "unity"
            isReact() -> "react"
            else -> "android"
        }
    }

    internal fun devVersion(): String {
        // Checks run in the same order as devPlatform, so the label and the version always
        // describe the same detected host.
        return when {
            isUnity() -> unityBridgeVersion()
            isReact() -> reactBridgeVersion()
            else -> "3.6.4"
        }
    }

    internal fun isUnity(): Boolean {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
            return true
        } catch (ignored: ClassNotFoundException) {
            // Do Nothing
        }
        return false
    }

    internal fun unityBridgeVersion(): String {
        try {
            val bridgeBuildClass = Class.forName("com.minolin.ktunitybridge.BuildConfig")
            val versionField = bridgeBuildClass.getField("TAP_UNITY_BRIDGE_VERSION")
            versionField.isAccessible = true
            // Any failure, such as a missing class or field, a non-String value or a non-static
            // field read with a null receiver, lands in the catch and returns the default.
            return (versionField.get(null) as String?) ?: "3.6.4"
        } catch (e: java.lang.Exception) {
            LogUtils.e(TAG, "unityBridgeVersion(): $e")
            return "3.6.4"
        }
    }

    internal fun isReact(): Boolean {
        // Either of two classes marks React Native, so a host with only TapsdkPackage is detected
        // but reactBridgeVersion then falls back to the default version.
        try {
            Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            return true
        } catch (ignored: ClassNotFoundException) {
            // Do Nothing
        }

        try {
            Class.forName("com.minolin.tapsdk.TapsdkPackage")
            return true
        } catch (ignored: ClassNotFoundException) {
            // Do Nothing
        }
        return false
    }

    internal fun reactBridgeVersion(): String {
        try {
            val reactBridgeVersionClass =
                Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            val versionField = reactBridgeVersionClass.getField("VERSION")
            versionField.isAccessible = true
            return (versionField.get(null) as String?) ?: "3.6.4"
        } catch (e: java.lang.Exception) {
            LogUtils.e(TAG, "reactBridgeVersion(): $e")
            return "3.6.4"
        }
    }
}
