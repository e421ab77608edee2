/*
 * Serializable root configuration whose sections all default to null, so partial payloads still
 * decode; navigationBar is read from the navigation_bar key.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRConfiguration(
    @SerialName(value = "navigation_bar")
    val navigationBar: TRConfigurationNavBar? = null,
    val webview: TRConfigurationWebView? = null,
    val view: TRConfigurationView? = null,
    val error: String? = null,
    val animation: TRConfigurationAnimation? = null
) {
    companion object
}
