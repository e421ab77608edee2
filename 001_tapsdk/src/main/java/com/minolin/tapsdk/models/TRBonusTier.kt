/*
 * Decodes one bonus tier from JSON with snake_case keys: its number, completes needed and reward
 * amount.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys leave fields null, and only status can be reassigned after decoding.
 */
@Serializable
data class TRBonusTier (
    @SerialName("tier_number")
    val tierNumber: Int? = null,

    @SerialName("completes_needed")
    val completesNeeded: Int? = null,

    @SerialName("reward_amount")
    val rewardAmount: Float? = null,

    @SerialName("status")
    var status: String? = null
)
