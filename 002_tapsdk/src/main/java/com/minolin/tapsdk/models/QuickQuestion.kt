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

/**
 * The quick-question data as the page sends it; nothing reads its members.
 */
typealias QQPayload = kotlinx.serialization.json.JsonObject
