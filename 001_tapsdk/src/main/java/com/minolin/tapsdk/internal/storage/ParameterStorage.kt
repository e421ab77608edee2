/*
 * Gathers device, app and environment values into one shared string map and turns them into
 * request headers. initialize fills the values that are read once or persisted: first install
 * time, notch flag, advertising and app set identifiers, and storage. collectDeviceInfo fills the
 * fuller device profile, and buildHeaders refreshes the values that change over time before
 * copying everything into nativeHeaders. updateNativeHeaders is the one step that renames params
 * keys to header names through headerNameMap, so a value written to params reaches the headers
 * only after it runs. Persisted values live in the tr_orca_params preferences file, which
 * initialize, setHasNotch, setUserIdentifier and getAdvertisingId share.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.utils.ActivityLogger
import com.minolin.tapsdk.internal.utils.AppInfoProvider
import com.minolin.tapsdk.internal.utils.DeviceUtils
import com.minolin.tapsdk.internal.utils.DiskInfo
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.internal.utils.NetworkUtils
import com.minolin.tapsdk.internal.utils.SdkVersion
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ParameterStorage {
    /**
     * Raw values keyed by short parameter names, all stored as strings, with flags as "1" or "0".
     * Entries are only added or overwritten here, so a value stays until something replaces it.
     */
    val params: HashMap<String, String> = HashMap()
    /**
     * Header-named copy of params built by updateNativeHeaders; setUserIdentifier also writes to
     * it directly, and buildHeaders clears it before rebuilding.
     */
    val nativeHeaders: HashMap<String, String> = HashMap()
    /**
     * Set only after initialize finishes without throwing, so a failed run is tried again on the
     * next call.
     */
    private var initialized = false
    // One receiver for every registration: it unregisters itself on its first broadcast, so
    // registering it again never adds a second receiver.
    private val headsetPlugReceiver = HeadsetPlugReceiver()

    /**
     * Maps params keys to header names; a key missing here passes through updateNativeHeaders
     * unchanged, so a new parameter is sent under its raw key unless a mapping is added.
     */
    private val headerNameMap = mutableMapOf<String, String>(
        "aid" to "X-Android-Id",
        "api_token" to "X-Api-Token",
        "app_version_name" to "X-App-Version-Name",
        "app_version_number" to "X-App-Version-Number",
        "battery_level" to "X-Battery-Level",
        "carrier" to "X-Carrier",
        "connection_type" to "X-Connection-Type",
        "dev_platform" to "X-Dev-Platform",
        "dev_version" to "X-Dev-Version",
        "device_brand" to "X-Device-Brand",
        "device_identifier" to "X-Device-Identifier",
        "device_name" to "X-Device-Name",
        "device_type" to "X-Device-Type",
        "display_dimensions" to "X-Display-Dimensions",
        "first_install_time" to "X-First-Install-Time",
        "free_disk_storage" to "X-Free-Disk-Storage",
        "has_notch" to "X-Has-Notch",
        "is_battery_charging" to "X-Is-Battery-Charging",
        "is_emulator" to "X-Is-Emulator",
        "orientation" to "X-Orientation",
        "os_version" to "X-OS-Version",
        "pixel_size" to "X-Pixel-Size",
        "pkg_name" to "X-Pkg-Name",
        "screen_scale_string" to "X-Screen-Scale",
        "sdk_platform" to "X-SDK-Platform",
        "sdk_version" to "X-SDK-Version",
        "supported_abis" to "X-Supported-Abis",
        "target_sdk_version" to "X-Target-SDK-Version",
        "total_disk_capacity" to "X-Total-Disk-Capacity",
        "total_memory" to "X-Total-Memory",
        "used_memory" to "X-Used-Memory",
        "user_agent" to "X-User-Agent",
        "user_identifier" to "X-User-Identifier",
        "locale" to "X-User-Locale",
        "vendor_identifier" to "X-Vendor-Identifier"
    )

    /**
     * buildHeaders calls this on every request, so the guard keeps the blocking identifier lookups
     * from running again after the first successful pass.
     */
    fun initialize(context: Context) {
        try {
            if (initialized) {
                return
            }

            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            // The install time is stamped on the first run and reused afterwards, so it survives
            // process restarts but not a wipe of the app's preferences.
            if (!prefs.contains("first_install_time")) {
                val firstInstallTime = System.currentTimeMillis()
                prefs.edit().putLong("first_install_time", firstInstallTime).apply()
                params["first_install_time"] = firstInstallTime.toString()
            } else {
                // The fallback default is never used here, because contains was checked just
                // above.
                params["first_install_time"] =
                    prefs.getLong("first_install_time", System.currentTimeMillis()).toString()
            }

            // The notch flag exists only after setHasNotch has stored it in an earlier run; until
            // then has_notch is absent from params.
            if (prefs.contains("has_notch")) {
                params["has_notch"] = prefs.getString("has_notch", "0").toString()
            }

            // Falls back to "na" both when no advertising ID can be read and when limit ad
            // tracking is on, because getAdvertisingId returns null in both cases.
            params["device_identifier"] = getAdvertisingId(context) ?: "na"
            try {
                val client = AppSet.getClient(context)
                val task = client.appSetIdInfo
                // Waits at most 250 milliseconds for the app set ID; a timeout or failure throws
                // and is swallowed below, leaving vendor_identifier unset instead of failing
                // initialization.
                Tasks.await(task, 250, TimeUnit.MILLISECONDS)
                val appSetIdInfo = task.result
                appSetIdInfo?.id?.let{
                    params["vendor_identifier"] = it
                }
            } catch (e: Throwable) {
                //suppress errors around app set id
            }

            // Fills disk and memory values; buildHeaders calls it again each time to refresh them.
            collectStorageInfo(context)
            initialized = true
        } catch (e: Throwable) {
            Logger.error("ParameterStorage", "failed-102", e)
        }
    }

    /**
     * Builds the full device profile and then publishes it with updateNativeHeaders, which runs
     * even if a step above threw, so values set before the failure still reach nativeHeaders.
     */
    fun collectDeviceInfo(context: Context) {
        try {
            // Spaces become hyphens, e.g. a model "Pixel 7" is stored as "Pixel-7".
            params["device_name"] = Build.MODEL.replace(" ", "-")
            params["device_brand"] = Build.MANUFACTURER.replace(' ', '-')
            params["is_emulator"] = if (isEmulator()) "1" else "0"
            params["supported_abis"] = try {
                // The list prints as "[arm64-v8a, armeabi-v7a]", and removing spaces gives
                // "[arm64-v8a,armeabi-v7a]".
                Build.SUPPORTED_ABIS.asList().toString().replace(" ", "")
            } catch (e: Throwable) {
                ""
            }
            params["sdk_platform"] = "android"
            params["sdk_version"] = "3.7.1--rc3"
            // Detects the host framework by probing for classes on the classpath: Unity wins over
            // React Native, and "android" is the fallback.
            val isUnity = try {
                Class.forName("com.unity3d.player.UnityPlayer")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
            params["dev_platform"] =
                if (isUnity) {
                    "unity"
                } else {
                    val isReactNative = try {
                        Class.forName("com.minolin.tapsdk.ReactNativeBridgeVersion")
                        true
                    } catch (e: ClassNotFoundException) {
                        try {
                            Class.forName("com.minolin.tapsdk.TapsdkPackage")
                            true
                        } catch (ex: ClassNotFoundException) {
                            false
                        }
                    }
                    if (isReactNative) "react" else "android"
                }
            params["dev_version"] = SdkVersion.version()
            params["pixel_size"] =
                "${Resources.getSystem().displayMetrics.widthPixels}x" + Resources.getSystem().displayMetrics.heightPixels
            params["locale"] = Locale.getDefault().language
            params["os_version"] = Build.VERSION.SDK_INT.toString()
            params["screen_scale_string"] = Resources.getSystem().displayMetrics.density.toString()
            params["pkg_name"] = context.getPackageName()
            params["target_sdk_version"] = context.applicationInfo.targetSdkVersion.toString()
            // A square screen counts as portrait, since the test is >=.
            params["orientation"] =
                if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                    "portrait"
                } else {
                    "landscape"
                }

            // Any failure reading the boolean resource reports the device as a phone.
            val isTablet = try {
                context.resources.getBoolean(R.bool.isLargeScreenDevice)
            } catch (t: Throwable) {
                false
            }
            params["device_type"] = if (isTablet) "tablet" else "phone"
            val versionInfo = AppInfoProvider.appVersionInfo(context)
            versionInfo?.let {
                params["app_version_name"] = it.versionName
                params["app_version_number"] = it.versionNumber.toString()
            }
            params["user_agent"] = try {
                // The user agent is stored URL-encoded; updateNativeHeaders decodes it for the
                // header, so params and nativeHeaders hold different forms of the same string.
                URLEncoder.encode(WebSettings.getDefaultUserAgent(context), "UTF-8")
            } catch (e: Throwable) {
                ""
            }
            params["connection_type"] = NetworkUtils.connectionType(context)
            params["carrier"] = try {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                telephonyManager?.networkOperatorName ?: ""
            } catch (e: Throwable) {
                ""
            }
            // The Android ID is Base64-encoded, URL-safe and without line breaks; a null ID throws
            // on toByteArray and ends up as "na".
            params["aid"] = try {
                val androidId = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                Base64.encodeToString(
                    androidId.toByteArray(Charsets.UTF_8),
                    Base64.URL_SAFE or Base64.NO_WRAP
                )
            } catch (e: Throwable) {
                null
            } ?: "na"
            try {
                // Registration failures are ignored so the rest of the profile is still collected.
                context.registerReceiver(
                    headsetPlugReceiver,
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                )
            } catch (t: Throwable) {
                // ignore
            }
            collectBatteryInfo(context)

            params["display_dimensions"] = DeviceUtils.displayDimensions(context)
        } catch (e: Throwable) {
            Logger.error("ParameterStorage", "failed-103", e)
        }

        updateNativeHeaders()
    }

    /**
     * Returns a fresh map after refreshing the values that change over time. With no app context
     * it returns an empty map, and on failure it returns what was filled so far, which is empty
     * unless the final copy failed.
     */
    fun buildHeaders(): HashMap<String, String> {
        val headers = HashMap<String, String>()
        val context = SdkCore.appContext ?: return headers

        return try {
            // After its first success initialize returns at once, so only the first call pays for
            // the identifier lookups.
            initialize(context)
            collectBatteryInfo(context)
            collectStorageInfo(context)

            // Register a broadcast receiver for headset plug/unplug events
            try {
                context.registerReceiver(
                    headsetPlugReceiver,
                    IntentFilter(Intent.ACTION_HEADSET_PLUG)
                )
            } catch (t: Throwable) {
                // ignore
            }

            params["connection_type"] = NetworkUtils.connectionType(context)
            params["orientation"] =
                if (Resources.getSystem().displayMetrics.heightPixels >= Resources.getSystem().displayMetrics.widthPixels) {
                    "portrait"
                } else {
                    "landscape"
                }

            // Clearing drops the directly written X-User-Identifier entry; it returns only because
            // setUserIdentifier also wrote user_identifier into params.
            nativeHeaders.clear()
            updateNativeHeaders()
            // Callers get a separate map, so their changes do not touch nativeHeaders.
            headers.putAll(nativeHeaders)
            headers
        } catch (e: Throwable) {
            Logger.error("ParameterStorage", "failed-104", e)
            headers
        }
    }

    /**
     * The in-memory flag takes effect at once, while the stored copy is written on an IO coroutine
     * and is read back only by a later initialize.
     */
    fun setHasNotch(context: TRWebViewActivity, hasNotch: Boolean) {
        val stringValue = if (hasNotch) "1" else "0"

        try {
            // nativeHeaders picks up the new flag on the next updateNativeHeaders call.
            params["has_notch"] = stringValue
        } catch (e: Throwable) {
            Logger.error("ParameterStorage", "failed-105", e)
        }

        // Persist the notch flag off the main thread
        CoroutineScope(Dispatchers.IO).launch {
            context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE).edit()
                .putString("has_notch", stringValue).apply()
        }
    }

    /**
     * Null becomes an empty string in both maps and in preferences; the header is written directly
     * so it applies without waiting for a rebuild.
     */
    fun setUserIdentifier(context: Context, userIdentifier: String?) {
        // The lock orders concurrent calls to this method against each other; the other methods
        // here do not take it.
        synchronized(this) {
            try {
                nativeHeaders["X-User-Identifier"] = userIdentifier ?: ""
                params["user_identifier"] = userIdentifier ?: ""
            } catch (e: Throwable) {
                Logger.error("ParameterStorage", "failed-111", e)
            }

            try {
                val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                val identifier = userIdentifier ?: ""
                prefs.edit().putString("user_identifier", identifier).apply()
            } catch (e: Throwable) {
                Logger.error("ParameterStorage", "failed-112", e)
            }
        }
    }

    /**
     * Example: params["os_version"] = "33" becomes nativeHeaders["X-OS-Version"] = "33", while an
     * unmapped key such as "foo" is copied as "foo". putAll merges instead of replacing, so
     * earlier entries stay unless the caller clears first.
     */
    internal fun updateNativeHeaders() {
        try {
            val headers = params.mapKeys {
                headerNameMap[it.key] ?: it.key
            }.toMutableMap()

            headers["X-User-Agent"]?.let {
                // Reverse the URL encoding applied to the user agent.
                headers["X-User-Agent"] = URLDecoder.decode(it, "UTF-8")
            }
            Logger.debug("ParameterStorage", "Setting native headers: $headers")

            nativeHeaders.putAll(headers)
        } catch (e: Throwable) {
            Logger.error("ParameterStorage", "failed-101", e)
        }
    }

    /**
     * Once an ID is stored in preferences it is returned from there, so the advertising ID client
     * is queried only until a non-null ID has been saved. With limit ad tracking on it returns
     * null and caches nothing, so the next call asks again.
     */
    fun getAdvertisingId(context: Context): String? {
        return try {
            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            if (prefs.contains("device_id")) {
                // The "na" default cannot apply, because contains was checked.
                return prefs.getString("device_id", "na")
            }

            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo.isLimitAdTrackingEnabled) {
                null
            } else {
                val adId = adInfo.id
                adId?.let {
                    prefs.edit().putString("device_id", it).apply()
                }
                adId
            }
        } catch (e: Exception) {
            Logger.debug("ParameterStorage", "Failed to get advertising ID: $e")
            null
        }
    }

    /** Collects memory information and calculates disk free space and total capacity */
    internal fun collectStorageInfo(context: Context) {
        try {
            params["free_disk_storage"] = DiskInfo.freeDiskStorage().toString()
            params["total_disk_capacity"] = DiskInfo.totalDiskCapacity().toString()
            // The result is destructured into two strings; a null result leaves any earlier memory
            // values in place.
            ActivityLogger.memoryInfo(context)?.let { (totalMemory, usedMemory) ->
                params["total_memory"] = totalMemory
                params["used_memory"] = usedMemory
            }
        } catch (t: Throwable) {
            Logger.error(
                "ParameterStorage",
                "failed-3",
                t
            )
        }
    }

    internal fun collectBatteryInfo(context: Context) {
        try {
            // The capacity property is the charge as a percentage, e.g. "87".
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            params["is_battery_charging"] = if (bm.isCharging) "1" else "0"
            params["battery_level"] = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
        } catch (t: Throwable) {
            Logger.error("ParameterStorage", "failed-108", t)
        }
    }

    /** Detects if the app is running on an emulator. */
    internal fun isEmulator(): Boolean {
        // From Android 12 (S) on, a product name containing "sdk" also marks an emulator; earlier
        // versions check only the goldfish and ranchu hardware names.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Build.HARDWARE.contains("goldfish") ||
                    Build.HARDWARE.contains("ranchu") ||
                    Build.PRODUCT.contains("sdk")
        } else {
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        }
    }
}
