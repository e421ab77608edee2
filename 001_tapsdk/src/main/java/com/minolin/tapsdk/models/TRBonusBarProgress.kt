/*
 * Carries bonus bar progress decoded from JSON, mapping each snake_case key onto a nullable
 * property.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON missing any of these keys still decodes.
 */
@Serializable
data class TRBonusBarProgress(
    @SerialName("is_active") val isActive: Boolean? = null,
    @SerialName("current_completes") val currentCompletes: Int?= null,
    @SerialName("bonus_window_end_at") var bonusWindowEndAt: String? = null,
    @SerialName("bonus_tiers") val bonusTiers: List<TRBonusTier>?= null,
    @SerialName("error") val error: TRError?=null,
)
