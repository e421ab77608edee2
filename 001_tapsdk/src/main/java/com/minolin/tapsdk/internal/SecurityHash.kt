/*
 * Serializable record of a placement's security token and timestamp, read from snake_case JSON
 * keys; each field defaults to null when its key is missing.
 */
package com.minolin.tapsdk.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SecurityHash(
    @SerialName("placement_tag") val placementTag: String? = null,
    @SerialName("sec_token") val token: String? = null,
    @SerialName("sec_timestamp") val timestamp: String? = null
)
