/*
 * Holds view display settings decoded with kotlinx.serialization, where three snake_case JSON keys
 * map to camelCase properties.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
data class TRConfigurationView(
    val white: Float? = null,
    val alpha: Float? = null,
    @SerialName("allows_touch_passthrough")
    val allowsTouchPassthrough: Int? = null,
    @SerialName("presentation_style")
    val presentationStyle: String? = null,
    @SerialName("animate_modal_presentation")
    val animateModalPresentation: Int? = null,
)
