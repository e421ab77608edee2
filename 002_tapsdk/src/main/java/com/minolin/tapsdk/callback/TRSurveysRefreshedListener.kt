package com.minolin.tapsdk.callback

/**
 * Told when the surveys of a placement were refreshed.
 */
fun interface TRSurveysRefreshedListener {
    fun onSurveysRefreshedForPlacement(placementTag: String)
}
