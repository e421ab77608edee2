/*
 * Holds decoded settings for whether notification prompting is allowed and its re-prompt interval.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails if either JSON key is absent.
 */
@Serializable
data class TRNotificationOptions(
    @SerialName("can_prompt")
    val canPrompt: Boolean,
    @SerialName("reprompt_interval_seconds")
    val repromptIntervalSeconds: Long,
)
