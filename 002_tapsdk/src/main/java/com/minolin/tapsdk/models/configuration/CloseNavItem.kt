/*
 * Serializable model holding one optional title, which stays null when the field is absent.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
data class CloseNavItem(
    val title: String? = null
)
