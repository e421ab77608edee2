/*
 * Serializable layer that maps the key corner_radius to cornerRadius, which is null when missing.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Layer(
    @SerialName("corner_radius")
    val cornerRadius: Float? = null,
)
