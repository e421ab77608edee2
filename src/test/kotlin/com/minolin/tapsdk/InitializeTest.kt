/*
 * Covers MinoLin.initialize from the host's side: the URL the page is loaded with, what reaches
 * the page, and the state the SDK ends in. A normal start, a second call while ready, init
 * options, an offline start, a page that never answers, and a quit followed by a fresh start are
 * each run against a served OrchestratorPage. The timeout test pumps the looper itself for up to
 * 30 seconds, because PageTestBase.waitFor gives up after 10.
 */
package com.minolin.tapsdk

import android.os.Looper
import android.provider.Settings
import com.minolin.tapsdk.callback.TRJSInterface
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.stub.OrchestratorPage
import com.minolin.tapsdk.utils.TapErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializeTest : PageTestBase() {

    @Test
    fun initializeLoadsThePageWithTokenAndUserAndReachesTheReadyCallback() {
        initialize()
        val orcaWebView = shadowOf(MinoLin.orchestrator!!.orcaWebView)
        // The page reaches the SDK through the JavaScript interface registered under the name
        // Android.
        assertTrue(orcaWebView.getJavascriptInterface("Android") is TRJSInterface)
        // Token and user travel in the URL fragment after #?, not the query, and come first in
        // that order.
        val fragment = orcaWebView.lastLoadedUrl.substringAfter("#?")
        assertTrue(fragment, fragment.startsWith("api_token=token-123&user_identifier=user-7&"))
        assertTrue(MinoLin.isReady())
        assertEquals(1, ready)
        assertTrue(errors.isEmpty())

        // Initialized already: ready fires again at once, without loading the page again.
        initialize(OrchestratorPage.current!!, awaitReady = false)
        waitFor("ready again") { ready == 2 }
        // The fragment is unchanged, so the second call issued no load with new parameters.
        assertEquals(fragment, shadowOf(MinoLin.orchestrator!!.orcaWebView).lastLoadedUrl.substringAfter("#?"))
    }

    @Test
    fun theUserIdentifierAndTheAndroidIdReachThePageIntact() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val page = serve()
        // The identifier holds &, =, + and #, each of which would split or cut a raw fragment; the
        // page reading it back intact means it was encoded.
        MinoLin.initialize("token-123", "a&b=c+d#e", app, errorCallback = onError, sdkReadyCallback = { ready++ })
        waitFor("ready") { ready > 0 }
        assertEquals("a&b=c+d#e", page.urlParameters["user_identifier"])
        // aid is derived from the ANDROID_ID written above, and the test pins its exact value.
        assertEquals("YTFiMmMz", page.urlParameters["aid"])
    }

    @Test
    fun initOptionsAttributesReachThePageBeforeTheReadyCallback() {
        val page = serve()
        var attributesAtReady: org.json.JSONObject? = null
        // attributesAtReady is captured inside the ready callback, so the asserts show the
        // init-option attributes were on the page before ready fired; these options also set
        // manual_init=1 in the URL and clearPreviousAttributes on the page, and O'Neil checks an
        // apostrophe arrives unchanged.
        MinoLin.initialize(
            "token-123", "user-7", app, errorCallback = onError,
            sdkReadyCallback = { ready++; attributesAtReady = page.userAttributes },
            initOptions = TapInitOptions(hashMapOf("country" to "NO", "name" to "O'Neil"), true),
        )
        waitFor("ready") { ready > 0 }
        assertEquals("1", page.urlParameters["manual_init"])
        assertEquals("O'Neil", attributesAtReady!!.getString("name"))
        assertEquals("NO", attributesAtReady!!.getString("country"))
        assertEquals(true, page.clearPreviousAttributes)
        assertTrue(MinoLin.isReady())
    }

    @Test
    fun offlineInitializeReportsNetworkError() {
        online(false)
        initialize(awaitReady = false)
        waitFor("error") { errors.isNotEmpty() }
        assertEquals(TapErrorCodes.NETWORK_ERROR.code, errors.single().code)
        assertEquals(SdkState.initialization_failed, MinoLin.sdkState())
        assertFalse(MinoLin.isReady())
    }

    @Test
    fun aPageThatNeverAnswersEndsInInitializationTimeout() {
        // answers = false keeps the page silent, so only the SDK's initialization timer can end
        // the wait.
        initialize(serve().apply { answers = false }, awaitReady = false)
        val end = System.currentTimeMillis() + 30_000
        // Pumped here for up to 30 seconds instead of waitFor, whose limit is 10 seconds.
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(TapErrorCodes.INITIALIZATION_TIMEOUT.code, errors.single().code)
        assertEquals(SdkState.initialization_failed, MinoLin.sdkState())
        assertEquals(0, ready)

        // The page answers after the timeout was reported: the app hears no second answer.
        MinoLin.orchestrator!!.trjsInterface!!.onAppInitialized("""{"status":200,"user_identifier":"user-7"}""")
        settle()
        // ready stays 0: once initialization failed by timeout, a late answer doesn't fire the
        // ready callback.
        assertEquals(0, ready)
    }

    @Test
    fun quitAndCleanupReturnsToNotStartedAndTheActivityFormInitializesAgain() {
        initialize()
        // After the quit, calls fail just as they do before any initialize.
        MinoLin.quitAndCleanup()
        assertEquals(SdkState.not_started_yet, MinoLin.sdkState())
        assertFalse(MinoLin.canShowContentForPlacement("wall-home", onError))
        assertEquals(TapErrorCodes.NOT_INITIALIZED.code, errors.single().code)

        // A fresh page with one placement, so the parameters read below come from this second
        // start alone.
        val page = OrchestratorPage.serve(OrchestratorPage.Placement("wall-home", "wall"))
        // The second start passes an Activity instead of the Application.
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        MinoLin.initialize("token-123", "user-8", activity, errorCallback = onError, sdkReadyCallback = { ready++ })
        waitFor("ready again") { ready == 2 && MinoLin.orcaCanRespond }
        assertEquals("user-8", page.urlParameters["user_identifier"])
        assertTrue(MinoLin.canShowContentForPlacement("wall-home", onError))
    }
}
