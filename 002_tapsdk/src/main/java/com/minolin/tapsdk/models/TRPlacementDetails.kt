/*
 * Holds placement details decoded by kotlinx.serialization from snake_case JSON keys; every
 * property is nullable and defaults to null, so an absent key decodes as null.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The five sale fields are var and can be changed after decoding; the other four are fixed.
 */
@InternalSerializationApi
@Serializable
data class TRPlacementDetails(
    @SerialName("name")
    val name: String? = null,
    @SerialName("content_type")
    val contentType: String? = null,
    @SerialName("currency_name")
    val currencyName: String? = null,
    @SerialName("is_sale")
    val isSale: Boolean? = null,
    @SerialName("sale_type")
    var saleType: String? = null,
    @SerialName("sale_end_date")
    var saleEndDate: String? = null,
    @SerialName("sale_multiplier")
    var saleMultiplier: Float? = null,
    @SerialName("sale_display_name")
    var saleDisplayName: String? = null,
    @SerialName("sale_tag")
    var saleTag: String? = null
)
