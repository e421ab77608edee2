/*
 * Serializable payload with an optional placement tag under "placement_tag", null when the key is
 * missing on decoding.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TRSurveyRefreshPayload(
    @SerialName("placement_tag")
    val placementTag: String? = null,
)
