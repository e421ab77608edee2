package com.minolin.tapsdk

/**
 * SdkEventDetail class for SDK event details
 */
data class SdkEventDetail(
    val message: String,
    val className: String
)
