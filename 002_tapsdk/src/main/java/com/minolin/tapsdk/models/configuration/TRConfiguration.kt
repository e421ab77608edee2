package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration object.
 * Contains [TRConfigurationNavBar], [TRConfigurationWebView], [TRConfigurationView],
 * [TRConfigurationAnimation], and error string state.
 */
@Serializable
data class TRConfiguration(
    @SerialName("navigation_bar")
    val navigationBar: TRConfigurationNavBar? = null,
    val webview: TRConfigurationWebView? = null,
    val view: TRConfigurationView? = null,
    val error: String? = null,
    val animation: TRConfigurationAnimation? = null
)
