package com.minolin.tapsdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/**
 *  Class used to determine properties of connection utils
 *
 **/
internal object ConnectionUtils {

    /**
     * Returns the current active connection type
     *
     * @param context The android application context
     * @return The connection type as String
     **/
    fun getConnectionType(context: Context): String {

        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // "na1" means no active network and "na2" means no capabilities for it. Any exception
            // gives an empty string, so callers can tell where the lookup stopped.
            val network = manager.activeNetwork
                ?: return "na1"

            val capabilities = manager.getNetworkCapabilities(network)
                ?: return "na2"

            // Check order sets priority: a network reporting both Wi-Fi and cellular transports is
            // reported as "wifi".
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"

                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"

                else -> "unknown"
            }
        } catch (t: Throwable) {
            ""
        }
    }

    /**
     * Checks if the device is currently online
     *
     * @param context The android application context
     *
     * @return True if the device is online, false otherwise
     **/
    internal fun isOnline(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                ?: return false

            // This capability means the network claims internet access, not that access was
            // validated.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Returns the name of the carrier
     *
     * @param context The android application context
     * @return The name of the carrier
     **/
    internal fun getMobileCarrierName(context: Context): String {
        return try {
            // A missing telephony service or any failure gives an empty string, never null.
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            telephonyManager?.networkOperatorName ?: ""
        } catch (t: Throwable) {
            ""
        }
    }

}
