/*
 * Holds one decoded placement: a tag plus optional error, offer and details, each null when
 * absent.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when a key is missing; details are read from the serialized
 * key placement_details.
 */
@InternalSerializationApi
@Serializable
data class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null,
    @SerialName("placement_details")
    val placementDetails: TRPlacementDetails? = null
)
