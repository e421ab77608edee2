/*
 * Serializable optional height, width, x and y, each defaulting to null; only x and y can be
 * reassigned after construction.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class Frame(
    val height: Float? = null,
    val width: Float? = null,
    var x: Float? = null,
    var y: Float? = null
)
