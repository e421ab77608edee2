/*
 * Pairs an optional title with a nested AbandonModal read from the abandon_modal key.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbandonNavItem(
    val title: String? = null,
    @SerialName("abandon_modal") val abandonModal: AbandonModal? = null,
)
