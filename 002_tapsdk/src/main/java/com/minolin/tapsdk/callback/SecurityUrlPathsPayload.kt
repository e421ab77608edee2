/*
 * Serializable model reading an optional string array from JSON key url_paths; an absent key
 * leaves it null.
 */
package com.minolin.tapsdk.callback

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
internal data class SecurityUrlPathsPayload (
    @SerialName("url_paths")
    val urlPaths : Array<String>? = null
)
