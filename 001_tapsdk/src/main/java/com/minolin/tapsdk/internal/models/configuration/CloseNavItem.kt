/*
 * Serializable close navigation item whose title is null when absent.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CloseNavItem(
    val title: String? = null,
)
