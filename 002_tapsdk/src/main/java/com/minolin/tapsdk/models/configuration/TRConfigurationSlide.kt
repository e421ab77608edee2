/*
 * Holds optional slide settings decoded from JSON, where any missing key becomes null.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The offset_y and time_interval keys map onto camelCase properties.
 */
@Serializable
data class TRConfigurationSlide(
    @SerialName("offset_y") val offsetY: Double? = null,
    @SerialName("time_interval") val timeInterval: Double? = null,
    val direction: Int? = null,
)
