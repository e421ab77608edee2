/*
 * Names a feature and its on state; a missing is_enabled key decodes as true, and isEnabled stays
 * mutable after decoding.
 */
package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TRSdkFeatureToggle(
    val name: String? = null,
    @SerialName("is_enabled")
    var isEnabled: Boolean = true
)
