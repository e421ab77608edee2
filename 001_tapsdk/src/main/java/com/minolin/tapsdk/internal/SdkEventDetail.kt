/*
 * Pairs an event message with the name of the class it concerns.
 */
package com.minolin.tapsdk.internal

internal data class SdkEventDetail(
    val message: String,
    val className: String
)
