/*
 * Holds one survey record decoded with kotlinx.serialization, mapping snake_case keys to
 * properties; every property defaults to null when its key is absent.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The identifier, length, reward and currency are val, while the sale and hot-tile properties are
 * var and can be reassigned after decoding.
 */
@Serializable
data class TRSurvey (
    @SerialName("survey_identifier")
    val surveyId: String? = null,
    @SerialName("length_in_minutes")
    val lengthInMinutes: Int? = null,
    @SerialName("reward_amount")
    val rewardAmount: Float? = null,
    @SerialName("currency_name")
    val currencyName: String? = null,
    @SerialName("is_sale")
    var isSale: Boolean? = null,
    @SerialName("sale_end_date")
    var saleEndDate: String? = null,
    @SerialName("sale_multiplier")
    var saleMultiplier: Float? = null,
    @SerialName("pre_sale_reward_amount")
    var preSaleRewardAmount: Float? = null,
    @SerialName("is_hot_tile")
    var isHotTile: Boolean? = null
)
