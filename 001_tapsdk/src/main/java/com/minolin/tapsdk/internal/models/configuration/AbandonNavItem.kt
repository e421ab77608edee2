/*
 * Pairs a title with an optional nested AbandonModal read from the abandon_modal key; both stay
 * null when absent.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AbandonNavItem(
    val title: String? = null,
    @SerialName("abandon_modal")
    val abandonModal: AbandonModal? = null
)
