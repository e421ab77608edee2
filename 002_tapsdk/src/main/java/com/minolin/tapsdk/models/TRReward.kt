/*
 * Holds one reward record for kotlinx.serialization, with every field nullable and defaulting to
 * null so that missing keys still decode.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * Only payoutEventType goes through its own serializer.
 */
@Serializable
data class TRReward (
    val transactionIdentifier: String? = null,
    val placementIdentifier: String? = null,
    val currencyName: String? = null,
    val rewardAmount: Float? = null,
    @Serializable(with = PayoutEventTypeSerializer::class) val payoutEventType: String? = null,
    val placementTag: String? = null
)
