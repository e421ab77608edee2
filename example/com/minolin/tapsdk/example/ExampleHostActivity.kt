/*
 * Shows the order a host app follows: initialize in onCreate, then, only inside the ready
 * callback, check the placement and show it. One errorCallback instance is passed to initialize,
 * to the check and to the show, so errors from all three paths print through the same report line.
 * Every result is printed rather than kept, and the placement tag comes from the placement system
 * property, with home-wall as the default.
 */
package com.minolin.tapsdk.example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback

/**
 * A publisher's screen: it initializes the SDK, and once the SDK is ready asks whether the placement can show
 * content and shows it. Each callback's result is printed.
 */
class ExampleHostActivity : Activity() {

    private val errorCallback = TRErrorCallback { error -> report("error: ${error.code} ${error.description}") }

    private val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) = report("content shown: $placementTag")
        override fun onMinoLinContentDismissed(placementTag: String) = report("content dismissed: $placementTag")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MinoLin.initialize(
            API_TOKEN,
            USER_IDENTIFIER,
            this,
            rewardCallback = { rewards -> report("rewards: $rewards") },
            errorCallback = errorCallback,
            sdkReadyCallback = { onSdkReady() },
        )
    }

    private fun onSdkReady() {
        report("ready: isReady=${MinoLin.isReady()}")
        // A false result comes paired with an error through errorCallback, as the tests check for
        // an unknown tag, for offline and for not-initialized.
        val canShow = MinoLin.canShowContentForPlacement(PLACEMENT_TAG, errorCallback)
        report("canShowContentForPlacement($PLACEMENT_TAG): $canShow")
        if (canShow) {
            MinoLin.showContentForPlacement(PLACEMENT_TAG, contentCallback, errorListener = errorCallback)
        }
    }

    private fun report(line: String) = println("[host] $line")

    companion object {
        const val API_TOKEN = "example-api-token"
        const val USER_IDENTIFIER = "example-user-1"
        // Read once, when the companion loads; running with the placement property set to level-up
        // tries the interstitial placement that ExampleMain also serves.
        val PLACEMENT_TAG: String = System.getProperty("placement", "home-wall")
    }
}
