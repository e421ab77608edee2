/*
 * Queries ConnectivityManager about the active network: one method labels its transport, the other
 * says whether it declares internet capability. Both catch every Throwable and fall back to an
 * empty label or false.
 */
package com.minolin.tapsdk.internal.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
  fun getConnectionType(context: Context): String {
    return try {
      val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = connectivityManager.activeNetwork
        ?: return "na1" // no default network
      val capabilities = connectivityManager.getNetworkCapabilities(network)
        ?: return "na2" // no capabilities for this network
      // Transports are checked in order, so a network with both Wi-Fi and cellular transports
      // reports wifi. Any other transport alone gives unknown.
      when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "unknown"
      }
    } catch (_: Throwable) {
      ""
    }
  }

  fun hasInternetCapability(context: Context): Boolean {
    try {
      val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
          ?: return false
      // Reflects the capability the network declares, not a validated connection.
      return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Throwable) {
      // pass on exception
    }
    return false
  }
}
