/*
 * Pairs an optional offer event with an optional survey list, both null when absent from the
 * serialized input.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TROfferEvent
import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The offer event is read from the "offer_event" key.
 */
@Serializable
data class TROffer(
    @SerialName("offer_event")
    val offerEvent: TROfferEvent? = null,
    val surveys: List<TRSurvey>? = null
)
