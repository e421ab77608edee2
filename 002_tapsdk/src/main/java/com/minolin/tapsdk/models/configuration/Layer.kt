/*
 * Serializable settings whose optional corner radius is read from the serialized key
 * corner_radius, staying null when absent.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    @SerialName("corner_radius")
    val cornerRadius: Float? = null,
)
