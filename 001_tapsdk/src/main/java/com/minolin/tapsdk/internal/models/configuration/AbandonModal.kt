/*
 * Carries the texts and an integer flag for a dialog, decoded by kotlinx.serialization from JSON.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing JSON keys decode without error.
 */
@Serializable
data class AbandonModal(
    val title: String? = null,
    val message: String? = null,
    @SerialName("action_title")
    val actionTitle: String? = null,
    @SerialName("dismiss_title")
    val dismissTitle: String? = null,
    @SerialName("action_destructive")
    val actionDestructive: Int? = null
)
