/*
 * Serializable web view settings; any absent key decodes to null.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationWebView(
    val frame: Frame? = null,
    val layer: Layer? = null,
    val scrolling: Int? = null,
)
