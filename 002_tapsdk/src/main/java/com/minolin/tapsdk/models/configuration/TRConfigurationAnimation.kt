/*
 * Serializable animation settings that wrap one optional slide configuration.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

/**
 * If the input has no slide key, slide defaults to null.
 */
@Serializable
data class TRConfigurationAnimation(
    val slide: TRConfigurationSlide? = null
)
