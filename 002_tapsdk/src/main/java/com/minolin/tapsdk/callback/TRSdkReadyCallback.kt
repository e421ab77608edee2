package com.minolin.tapsdk.callback

/**
 * Called once the SDK is initialized and ready to show content.
 */
fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}
