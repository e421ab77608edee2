/*
 * Serializable holder for a placement tag, token and timestamp, mapped to snake_case keys; each
 * field is optional and defaults to null.
 */
package com.minolin.tapsdk

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
data class SecurityHash(
    @SerialName("placement_tag") val placementTag: String? = null,
    @SerialName("sec_token") val token: String? = null,
    @SerialName("sec_timestamp") val timestamp: String? = null,
)
