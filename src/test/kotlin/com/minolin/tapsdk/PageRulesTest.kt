/*
 * Checks three rules of the page bridge. An unavailable placement without an error is removed,
 * while one with an error is kept with that error. A call that finds the page crashed revives it
 * and is replayed when RETRY_CALLBACK_ON_RESTART is on, or fails with SERVICE_UNAVAILABLE when it
 * is off. Links under a secured path in the content WebView are reloaded with the placement's
 * token and timestamp.
 */
package com.minolin.tapsdk

import android.net.Uri
import com.minolin.tapsdk.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.storage.SdkFeatureToggleStorage
import com.minolin.tapsdk.storage.SdkToggles
import com.minolin.tapsdk.utils.TapErrorCodes
import com.minolin.tapsdk.webview.TRWebViewActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: placements going away, reviving a dead page, signed survey pages. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest : PageTestBase() {

    @Test
    fun anUnavailablePlacementIsDroppedUnlessItCarriesAnError() {
        initialize()
        val bridge = MinoLin.orchestrator!!.trjsInterface!!
        // The bridge is called directly, as the page would call it.
        bridge.onPlacementUnavailable("""{"tag":"wall-home"}""")
        bridge.onPlacementUnavailable("""{"tag":"interstitial-level","error":{"error_code":2001,"message":"No content"}}""")
        assertNull(MinoLin.getPlacementDetails("wall-home", onError))
        assertFalse(MinoLin.canShowContentForPlacement("interstitial-level", onError))
        // 2000 is the unknown-tag error for the removed wall-home; 2001 is the error the second
        // placement was kept with.
        assertEquals(listOf(2000, 2001), errors.map { it.code })
    }

    @Test
    fun aCallThatFindsThePageDeadRevivesItAndIsReplayedOrFailsByTheToggle() {
        val page = initialize()
        // The page stays dead until the next SDK call finds it.
        page.crash()
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback = onError)
        waitFor("replayed after revive") { page.userAttributes != null }
        // is_revive=1 in the reloaded URL marks this load as a revive.
        assertEquals("1", page.urlParameters["is_revive"])
        assertTrue(MinoLin.isReady())

        // The page turns the retry toggle off; settle lets the new value be stored before the
        // second crash.
        page.sendToggles(JSONArray().put(JSONObject().put("name", SdkToggles.RETRY_CALLBACK_ON_RESTART).put("is_enabled", false)))
        settle()
        try {
            page.crash()
            MinoLin.sendUserAttributes(hashMapOf("age" to 31), errorCallback = onError)
            waitFor("error after revive") { errors.isNotEmpty() }
            assertEquals(TapErrorCodes.SERVICE_UNAVAILABLE.code, errors.single().code)
            // age is still 30: the call made while the page was dead was not replayed.
            assertEquals(30, page.userAttributes!!.getInt("age"))
        } finally {
            // Set back in finally so that later tests start with retry on even when an assert
            // above fails.
            SdkFeatureToggleStorage.update(TRSdkFeatureToggle(SdkToggles.RETRY_CALLBACK_ON_RESTART, true))
        }
    }

    @Test
    fun aSecuredPathIsLoadedWithThePlacementsTokenOthersAreNot() {
        val page = initialize()
        MinoLin.showContentForPlacement("wall-home", null, null, onError)
        // The wall is built from the intent the SDK started when content was shown.
        val wall = Robolectric.buildActivity(TRWebViewActivity::class.java, startedScreen()).setup().get()
        // Paths containing /secure/ are secured for wall-home with token tok and timestamp 1700.
        page.secure(JSONArray().put("/secure/"), "wall-home", "tok", "1700")
        settle()
        val content = MinoLin.orchestrator!!.surveyWebView!!
        val client = shadowOf(content).webViewClient

        val secured = "https://content.survey-sdk.example/secure/survey?sec_token=old"
        // true: the WebView doesn't follow the link itself; the SDK loads a signed copy whose old
        // sec_token is replaced.
        assertTrue(client.shouldOverrideUrlLoading(content, request(secured)))
        val signed = Uri.parse(shadowOf(content).lastLoadedUrl)
        assertEquals("tok", signed.getQueryParameter("sec_token"))
        assertEquals("1700", signed.getQueryParameter("sec_timestamp"))

        // A link outside the secured path is left to the WebView, and the wall stays open.
        assertFalse(client.shouldOverrideUrlLoading(content, request("https://content.survey-sdk.example/open/page")))
        assertFalse(wall.isFinishing)
    }
}
