package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Slide animation configuration
 * 
 * All fields are optional and default to null when absent.
 */
@Serializable
data class TRConfigurationSlide(
    /**
     * Y-axis offset for the slide animation
     */
    @SerialName("offset_y")
    val offsetY: Double? = null,
    
    /**
     * Time interval of the slide animation
     */
    @SerialName("time_interval")
    val timeInterval: Double? = null,
    
    /**
     * Direction of the slide animation
     */
    val direction: Int? = null
)
