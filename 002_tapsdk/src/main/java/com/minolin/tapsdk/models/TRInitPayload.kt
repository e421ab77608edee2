/*
 * Describes an init payload for kotlinx.serialization; every property is nullable and defaults to
 * null, so a key absent from the input decodes as null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRInitPayload(
    val status: Int? = null,
    @SerialName("user_identifier") val userIdentifier: String? = null,
    @SerialName("server_to_server") val serverToServer: Boolean? = null,
    @SerialName("log_level") val logLevel: Int? = null,
    @SerialName("hard_reset_date") val hardResetDate: Long? = null
)
