/*
 * Listener contract with two methods, each given a placement tag string.
 */
package com.minolin.tapsdk.callback

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)
    fun onMinoLinContentDismissed(placementTag: String)
}
