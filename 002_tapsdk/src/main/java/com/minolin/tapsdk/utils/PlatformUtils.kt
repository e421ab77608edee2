/*
 * Identifies the framework hosting the SDK, and its version, by probing for classes through
 * reflection. Unity is checked before React Native, and plain Android is the fallback. A bridge
 * version comes from a public static String field. A missing class or field, a null value or any
 * other Exception yields "3.6.3".
 */
package com.minolin.tapsdk.utils

internal object PlatformUtils {

    private const val TAG = "TRLog_Vers"

    internal fun devPlatform(): String {
        if (isUnity()) {
            return "unity"
        }

        if (isReact()) {
            return "react"
        }

        return "android"
    }

    internal fun devVersion(): String {
        if (isUnity()) {
            return unityBridgeVersion()
        }

        if (isReact()) {
            return reactBridgeVersion()
        }

        return "3.6.3"
    }

    internal fun isUnity(): Boolean {
        return try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * getField finds only public fields, and get(null) works only for a static one. Failures go to
     * LogUtils.e, which prints only at DEBUG.
     */
    internal fun unityBridgeVersion(): String {
        try {
            val clazz = Class.forName("com.minolin.ktunitybridge.BuildConfig")
            val field = clazz.getField("TAP_UNITY_BRIDGE_VERSION")
            field.isAccessible = true
            return field.get(null) as String? ?: return "3.6.3"
        } catch (e: Exception) {
            LogUtils.e(TAG, "unityBridgeVersion(): $e")
            return "3.6.3"
        }
    }

    /**
     * Either class name on the classpath counts as React Native, but reactBridgeVersion reads only
     * the first.
     */
    internal fun isReact(): Boolean {
        try {
            Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            return true
        } catch (e: ClassNotFoundException) {
            return try {
                Class.forName("com.minolin.tapsdk.TapsdkPackage")
                return true
            } catch (ex: ClassNotFoundException) {
                return false
            }
        }
    }

    internal fun reactBridgeVersion(): String {
        try {
            val clazz = Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            val field = clazz.getField("VERSION")
            field.isAccessible = true
            return field.get(null) as String? ?: return "3.6.3"
        } catch (e: Exception) {
            LogUtils.e(TAG, "reactBridgeVersion(): $e")
            return "3.6.3"
        }
    }
}
