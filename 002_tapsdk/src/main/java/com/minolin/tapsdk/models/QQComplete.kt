/*
 * Maps a JSON completion record's two snake_case keys onto string properties.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are required, since neither property has a default value.
 */
@Serializable
internal data class QQComplete(
    @SerialName("complete_identifier") val completeIdentifier: String,
    @SerialName("completed_at") val completedAt: String
)
