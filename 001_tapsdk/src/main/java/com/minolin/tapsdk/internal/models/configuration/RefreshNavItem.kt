/*
 * Serializable holder for an optional image string, which decodes to null when its key is missing.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class RefreshNavItem(
    val image: String? = null
)
