/*
 * Decodes a JSON reply carrying a boost tag, a success flag and a nested TRError, each optional.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so replies with absent keys still decode.
 */
@InternalSerializationApi
@Serializable
data class TRGrantBoostResponse (
    @SerialName("boost_tag")
    val boostTag: String? = null,

    @SerialName("success")
    val success: Boolean? = null,

    @SerialName("error")
    val error: TRError? = null
)
