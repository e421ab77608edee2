/*
 * Serializable web view settings whose frame, layer and scrolling each default to null when
 * missing from decoded input.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationWebView(
    val frame: Frame? = null,
    val layer: Layer? = null,
    val scrolling: Int? = null
)
