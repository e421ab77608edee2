/*
 * Serializable animation settings with an optional slide section, null when absent.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class TRConfigurationAnimation(
    val slide: TRConfigurationSlide? = null
)
