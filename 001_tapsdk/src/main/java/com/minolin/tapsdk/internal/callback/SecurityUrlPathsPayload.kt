/*
 * Serializable payload whose optional url_paths JSON array maps to urlPaths and defaults to null.
 */
package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecurityUrlPathsPayload(
    @SerialName("url_paths")
    val urlPaths: Array<String>? = null
)
