/*
 * Reports the version string to send for the SDK, preferring a wrapper bridge's version when its
 * classes are on the classpath. Unity is tried first. reactBridgeVersion runs only when
 * unityBridgeVersion returns null, which happens when UnityPlayer is absent, and it falls back to
 * internalVersion when no React Native marker class loads. Reflection failures are logged only at
 * DEBUG level and also fall back to internalVersion.
 */
package com.minolin.tapsdk.internal.utils

import android.util.Log
import com.minolin.tapsdk.state.LogLevel

object SdkVersion {

    fun getSdkBridgeVersion(): String {
        return unityBridgeVersion() ?: reactBridgeVersion()
    }

    private fun internalVersion(): String = "3.7.1--rc3"

    private fun reactBridgeVersion(): String {
        // Either class marks a React Native bridge
        try {
            Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
        } catch (_: ClassNotFoundException) {
            try {
                Class.forName("com.minolin.tapsdk.TapsdkPackage")
            } catch (_: ClassNotFoundException) {
                return internalVersion()
            }
        }
        // If only TapsdkPackage exists, this Class.forName throws ClassNotFoundException, which is
        // caught below, so the result is internalVersion. A null field value also falls back, and
        // a non-String value throws ClassCastException, which is caught the same way.
        return try {
            val clazz = Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
            val field =
                clazz.getField("VERSION").apply { isAccessible = true } // allow static access
            field.get(null) as String? ?: internalVersion()
        } catch (e: Exception) {
            if (LogConfig.logLevel == LogLevel.DEBUG) {
                Log.e("[TR] TRLog_Vers", "reactBridgeVersion(): $e", null)
            }
            internalVersion()
        }
    }

    private fun unityBridgeVersion(): String? {
        return try {
            Class.forName("com.unity3d.player.UnityPlayer") // Check for Unity availability
            try {
                val clazz = Class.forName("com.minolin.ktunitybridge.BuildConfig")
                val field =
                    clazz.getField("TAP_UNITY_BRIDGE_VERSION").apply { isAccessible = true }
                field.get(null) as String? ?: internalVersion() // Get value from static field when running a Unity bridge
            } catch (e: Exception) {
                if (LogConfig.logLevel == LogLevel.DEBUG) {
                    Log.e("[TR] TRLog_Vers", "unityBridgeVersion(): $e", null)
                }
                internalVersion()
            }
        } catch (_: ClassNotFoundException) {
            null
        }
    }

}
