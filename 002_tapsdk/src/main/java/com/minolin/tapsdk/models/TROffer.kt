/*
 * Pairs an optional offer event with a survey list that can be reassigned or changed in place
 * after decoding.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TROffer(
    @SerialName("offer_event") val offerEvent: TROfferEvent? = null,
    var surveys: MutableList<TRSurvey>? = null
)
