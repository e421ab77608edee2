/*
 * Gathers device, app, network and user values into one string map and serves them two ways: as a
 * query string and as HTTP headers. populateFromMain fills the fixed values and then builds the
 * headers. populateFromIO adds the stored values, the advertising id and storage figures, and runs
 * only until its populated flag is set. refreshHeaders re-reads the values that change, clears the
 * headers and rebuilds them from the map, renaming each key through headersMap. saveApiToken and
 * saveUserIdentifier write both maps directly. The query string leaves out those two keys, so the
 * token and user id travel only as headers.
 */
package com.minolin.tapsdk.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.WebSettings

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.utils.ActivityUtils
import com.minolin.tapsdk.utils.AppIdUtil
import com.minolin.tapsdk.utils.AppVersionHelper
import com.minolin.tapsdk.utils.ConnectionUtils
import com.minolin.tapsdk.utils.DeviceUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.PlatformUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.StorageUtil
import com.minolin.tapsdk.utils.TapConstants

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
internal object ParameterStorage {

    private const val TAG = "ParameterStorage"

    private const val PARAMS_PREFS = "tr_orca_params"

    /**
     * Parameter name to string value, and the single source for both urlParams() and setHeaders. A
     * value written here reaches the headers only on the next setHeaders run.
     */
    private val urlParams = HashMap<String, String>()

    /**
     * Header name to value. It is rebuilt from urlParams by setHeaders, and the two save methods
     * also write to it directly.
     */
    private val headers = HashMap<String, String>()

    /**
     * Set only when populateFromIO finishes without an exception, so a failed run is tried again
     * on the next call.
     */
    internal var populated = false

    /**
     * Renames parameter keys to header names. A key not listed keeps its name as the header; for
     * example "is_headphones_connected" is sent under that same name.
     */
    private val headersMap = mutableMapOf(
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
     * Merges into headers without clearing them, so keys that are gone from urlParams stay unless
     * the caller clears first, as refreshHeaders does.
     */
    private fun setHeaders() {
        try {
            val headersFromParams: MutableMap<String, String> = urlParams.mapKeys {
                headersMap[it.key] ?: it.key
            }.toMutableMap()

            // user_agent is stored URL-encoded so it fits in the query string, and it is decoded
            // back here because a header needs the raw text. For example "Mozilla/5.0 (Linux" is
            // stored as "Mozilla%2F5.0+%28Linux".
            val userAgent = headersFromParams["X-User-Agent"]
            if (userAgent != null) {
                headersFromParams["X-User-Agent"] = URLDecoder.decode(userAgent, "UTF-8")
            }

            LogUtils.internal(TAG, "Setting native headers: $headersFromParams")

            headers.putAll(headersFromParams)
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-0", throwable)
        }
    }

    /**
     * Returns the encoded default WebView user agent, or an empty string if WebView can't supply
     * one.
     */
    private fun userAgent(context: Context): String {
        return try {
            URLEncoder.encode(WebSettings.getDefaultUserAgent(context), "UTF-8")
        } catch (throwable: Throwable) {
            ""
        }
    }

    /**
     * For example ["arm64-v8a","armeabi-v7a"] prints as "[arm64-v8a, armeabi-v7a]" and becomes
     * "[arm64-v8a,armeabi-v7a]" once spaces are removed.
     */
    private fun supportedAbis(): String {
        return try {
            Build.SUPPORTED_ABIS.asList().toString().replace(" ", "")
        } catch (throwable: Throwable) {
            ""
        }
    }

    private fun aid(context: Context): String? {
        return try {
            val aid =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Uses the URL-safe alphabet with no line break at the end. A null ANDROID_ID makes
            // toByteArray throw, which yields null; the caller reports that as "na".
            Base64.encodeToString(aid.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (throwable: Throwable) {
            null
        }
    }

    /**
     * The id is asked for on every call and stored in prefs. When limit-ad-tracking is on, null is
     * returned and a stored id is dropped, so an opt-out or a reset id replaces an earlier one.
     */
    private fun getAdvertisingId(context: Context): String? {
        // Stays null when the lookup throws, so any failure ends with the caller storing "na".
        var adId: String? = null
        try {
            val preferences: SharedPreferences =
                context.getSharedPreferences(PARAMS_PREFS, Context.MODE_PRIVATE)

            val idInfo: AdvertisingIdClient.Info =
                AdvertisingIdClient.getAdvertisingIdInfo(context)

            if (idInfo.isLimitAdTrackingEnabled) {
                preferences.edit().remove("device_id").apply()
                return null
            }

            adId = idInfo.id
            adId?.let {
                preferences.edit().putString("device_id", adId).apply()
            }
        } catch (e: Exception) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "ParameterStorage_8", "failed to get GAD", e)
        }

        return adId
    }

    /**
     * Uses system resources, so the value is the whole display in its current orientation, for
     * example "1080x2400" in portrait.
     */
    private fun getPixelSize(): String {
        val height = Resources.getSystem().displayMetrics.heightPixels
        val width = Resources.getSystem().displayMetrics.widthPixels
        return "${width}x${height}"
    }

    private fun checkStorage(context: Context) {
        try {
            urlParams["free_disk_storage"] = StorageUtil.freeDiskSpace().toString()
            urlParams["total_disk_capacity"] = StorageUtil.totalDiskSpace().toString()
            // If the memory figures are missing, the method returns after the disk figures are
            // set. Any memory values from an earlier call are then kept.
            val memory = ActivityUtils.usedMemory(context) ?: return
            // The first slot is sent as total memory and the second as used memory.
            urlParams["total_memory"] = memory[0]
            urlParams["used_memory"] = memory[1]
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-3", throwable)
        }
    }

    private fun checkBattery(context: Context) {
        try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // Charging is sent as "1" or "0". The battery level is the remaining capacity as a
            // percentage.
            urlParams["is_battery_charging"] = if (bm.isCharging) "1" else "0"
            urlParams["battery_level"] = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-4", throwable)
        }
    }

    /**
     * Headset plug is a sticky broadcast, so registering usually delivers the last known state
     * straight away on the main thread. The result lands in urlParams after this method returns.
     */
    private fun checkWiredHeadsets(context: Context) {
        try {
            val receiver: BroadcastReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        try {
                            if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                                // A state of 0 means unplugged and 1 means plugged. Any other
                                // value, or a missing extra, leaves the earlier entry unchanged.
                                if (intent.getIntExtra("state", -1) == 0) {
                                    urlParams["is_headphones_connected"] = "0"
                                }
                                if (intent.getIntExtra("state", -1) == 1) {
                                    urlParams["is_headphones_connected"] = "1"
                                }
                            }
                            // The receiver removes itself after its first delivery, so each call
                            // reads the state only once.
                            context?.unregisterReceiver(this)
                        } catch (throwable: Throwable) {
                        }
                    }
                }
            val filter =
                IntentFilter(Intent.ACTION_HEADSET_PLUG)

            context.registerReceiver(receiver, filter)

        } catch (throwable: Throwable) {
        }
    }


    private const val GOLDFISH = "goldfish"
    private const val RANCHU = "ranchu"
    private const val SDK = "sdk"

    private fun isEmulator(): Boolean {
        // From API 31 a product name containing "sdk" also counts as an emulator. On every level,
        // hardware named "goldfish" or "ranchu" counts.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            Build.PRODUCT.contains(SDK) ||
                    Build.HARDWARE.contains(GOLDFISH) ||
                    Build.HARDWARE.contains(RANCHU)
        else
            Build.HARDWARE.contains(GOLDFISH) ||
                    Build.HARDWARE.contains(RANCHU)
    }

    /**
     * Each entry is prefixed with "&", so the result starts with "&", for example
     * "&locale=en&os_version=34". An empty map gives "". Values are appended as stored, without
     * further encoding, in HashMap order.
     */
    internal fun urlParams(): String {
        val builder = StringBuilder(1024 * 4)
        try {
            val excludeList = setOf(
                "api_token",
                "user_identifier"
            )
            urlParams.keys.forEach {
                if (!excludeList.contains(it)) {
                    builder.append("&").append(it).append("=").append(urlParams[it])
                }
            }
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-7", throwable)
        }
        return builder.toString()
    }

    /**
     * Does the work that reads storage and makes the advertising-id lookup. The Play services
     * lookup throws if called on the main thread.
     */
    internal fun populateFromIO(context: Context) {
        try {
            if (!populated) {
                val preferences: SharedPreferences = context.getSharedPreferences(PARAMS_PREFS, Context.MODE_PRIVATE)

                // The first run stores the current time. Later runs, including those in later
                // processes, report the stored install time.
                if (preferences.contains("first_install_time")) {
                    urlParams["first_install_time"] =
                        preferences.getLong("first_install_time", System.currentTimeMillis())
                            .toString()
                } else {
                    preferences.edit().putLong("first_install_time", System.currentTimeMillis()).apply()
                    urlParams["first_install_time"] = System.currentTimeMillis().toString()
                }

                // Present only after saveHasNotch has written prefs, so on a fresh install the key
                // is absent until then.
                if (preferences.contains("has_notch")) {
                    urlParams["has_notch"] =
                        preferences.getString("has_notch", "0").toString()
                }

                // Sent as "na" when ad tracking is limited or the lookup failed.
                val advertisingId = getAdvertisingId(context)
                urlParams["device_identifier"] = advertisingId ?: "na"

                AppIdUtil.getAppId(context)?.let {
                    urlParams["vendor_identifier"] = it
                }

                checkStorage(context)

                populated = true
            }
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-1", throwable)
        }
    }

    /**
     * Fills the values that stay fixed for the process, then builds the headers. Keys that
     * populateFromIO adds are missing from the headers until a later refreshHeaders.
     */
    internal fun populateFromMain(context: Context) {
        try {
            // Spaces become hyphens, so "Pixel 7" is sent as "Pixel-7".
            urlParams["device_name"] = Build.MODEL.replace(' ', '-')
            urlParams["device_brand"] = Build.MANUFACTURER.replace(' ', '-')
            urlParams["is_emulator"] = if (isEmulator()) "1" else "0"
            urlParams["supported_abis"] = supportedAbis()
            urlParams["sdk_platform"] = "android"
            urlParams["sdk_version"] = "3.6.3"
            urlParams["dev_platform"] = PlatformUtils.devPlatform()
            urlParams["dev_version"] = PlatformUtils.devVersion()
            urlParams["pixel_size"] = getPixelSize()
            // Only the language code is sent, for example "en" for both en-US and en-GB.
            urlParams["locale"] = Locale.getDefault().language
            urlParams["os_version"] = Build.VERSION.SDK_INT.toString()
            urlParams["screen_scale_string"] = Resources.getSystem().displayMetrics.density.toString()
            urlParams["pkg_name"] = context.packageName
            urlParams["target_sdk_version"] = context.applicationInfo.targetSdkVersion.toString()
            urlParams["orientation"] = if (DeviceUtils.isPortrait()) "portrait" else "landscape"
            urlParams["device_type"] = if (DeviceUtils.isLargeScreenDevice(context)) "tablet" else "phone"

            AppVersionHelper.getAppVersion(context)?.let {
                urlParams["app_version_name"] = it.versionName
                urlParams["app_version_number"] = it.versionNumber.toString()
            }

            urlParams["user_agent"] = userAgent(context)
            urlParams["connection_type"] = ConnectionUtils.getConnectionType(context)
            urlParams["carrier"] = ConnectionUtils.getMobileCarrierName(context)
            urlParams["aid"] = aid(context) ?: "na"

            checkWiredHeadsets(context)
            checkBattery(context)

            urlParams["display_dimensions"] = DeviceUtils.getDisplayDimensions(context)

        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-8", throwable)
        }

        // Runs outside the try, so headers are still built from whatever keys were set before a
        // step threw.
        setHeaders()
    }

    /**
     * Returns a copy, or an empty map when MinoLin.application is null. Only the volatile
     * values are re-read here. The headphone state lands later, through its receiver.
     */
    internal fun refreshHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        MinoLin.application?.let {
            try {
                // Does nothing once populated is set, so after the first success it costs only a
                // flag check.
                populateFromIO(it)
                checkBattery(it)
                checkStorage(it)
                checkWiredHeadsets(it)
                urlParams["connection_type"] = ConnectionUtils.getConnectionType(it)
                urlParams["orientation"] =
                    if (DeviceUtils.isPortrait()) "portrait" else "landscape"
                // Clearing drops X-Api-Token and X-User-Identifier too. They come back because
                // urlParams holds api_token and user_identifier, which headersMap renames to those
                // headers.
                headers.clear()
                setHeaders()
                map.putAll(headers)
            } catch (throwable: Throwable) {
                RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-2", throwable)
            }
        }
        return map
    }

    /**
     * The in-memory value takes effect at once, while the prefs write runs later on an IO
     * coroutine. populateFromIO reads the saved flag only while it has not yet completed, for
     * example in a later process.
     */
    internal fun saveHasNotch(context: Context, hasNotch: Boolean) {
        val flag = if (hasNotch) "1" else "0"

        try {
            urlParams["has_notch"] = flag
        } catch (throwable: Throwable) {
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val preferences: SharedPreferences =
                    context.getSharedPreferences(PARAMS_PREFS, Context.MODE_PRIVATE)

                preferences.edit()
                    .putString("has_notch", flag)
                    .apply()
            } catch (throwable: Throwable) {
            }
        }
    }

    /**
     * Written to both maps so that the token survives the header rebuild in refreshHeaders.
     */
    internal fun saveApiToken(apiToken: String) {
        try {
            headers["X-Api-Token"] = apiToken
            urlParams["api_token"] = apiToken
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-5", throwable)
        }
    }

    /**
     * A null id is stored as an empty string in both maps, so the header is still sent, with an
     * empty value.
     */
    internal fun saveUserIdentifier(userIdentifier: String?) {
        try {
            headers["X-User-Identifier"] = userIdentifier ?: ""
            urlParams["user_identifier"] = userIdentifier ?: ""
        } catch (throwable: Throwable) {
            RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, TAG, "failed-6", throwable)
        }
    }

}
