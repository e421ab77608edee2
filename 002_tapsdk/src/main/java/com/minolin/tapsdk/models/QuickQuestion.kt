package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when either key is missing.
 */
@Serializable
data class QuickQuestion(
    @SerialName("type")
    val type: String,
    @SerialName("payload")
    val payload: QQPayload
)
