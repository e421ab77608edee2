package com.minolin.tapsdk

internal suspend fun presentContentCoroutine() {
    val offerConfig = MinoLin.currentOfferConfiguration
    // The web view activity is used when a webview config is present or the nav bar is explicitly hidden.
    if (offerConfig?.webview == null && offerConfig?.navigationBar?.show != 0) {
        MinoLin.startDialogActivity()
    } else {
        MinoLin.startTRWebViewActivity()
    }
}
