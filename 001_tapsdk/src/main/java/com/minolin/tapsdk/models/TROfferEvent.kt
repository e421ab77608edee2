/*
 * Holds one offer event as a serializable record, with every property nullable and defaulting to
 * null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Since each property has a default, input containing any subset of these keys decodes.
 */
@Serializable
data class TROfferEvent(
    val id: Int? = null,
    @SerialName("event_type")
    val eventType: String? = null,
    @SerialName("start_time")
    val startTime: String? = null,
    @SerialName("end_time")
    val endTime: String? = null,
    val tag: String? = null,
    val identifier: String? = null,
    @SerialName("placement_type")
    val placementType: String? = null,
    @SerialName("offer_event_configuration")
    val offerEventConfiguration: OfferEventConfiguration? = null
)
