/*
 * Holds the optional settings of an init response as nullable fields, read and written through
 * TRInitPayloadSerializer.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

@Serializable(with = TRInitPayloadSerializer::class)
data class TRInitPayload(
    val status: Int? = null,
    val userIdentifier: String? = null,
    val serverToServer: Boolean? = null,
    val logLevel: Int? = null,
    val hardResetDate: Long? = null
)
