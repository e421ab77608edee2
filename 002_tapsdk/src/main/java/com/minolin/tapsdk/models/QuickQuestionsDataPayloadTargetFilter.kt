/*
 * Holds one target filter decoded from JSON with snake_case keys; all four strings have no
 * defaults, so decoding fails when any key is missing.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuickQuestionsDataPayloadTargetFilter (

    @SerialName("filter_attribute_name")
    val filterAttributeName: String,

    @SerialName("filter_operator")
    val filterOperator: String,

    @SerialName("filter_value")
    val filterValue: String,

    @SerialName("user_value")
    val userValue: String
)
