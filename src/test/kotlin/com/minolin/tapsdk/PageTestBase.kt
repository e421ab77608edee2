/*
 * Shared base of the Robolectric tests: it acts as the host app with a fixed token and user, and
 * collects errors and ready counts in fields each test reads. Before each test the emulated
 * network gets internet; after each, the SDK is quit, the initialization timer stopped and the
 * served page cleared, so state held in singletons doesn't carry into the next test. waitFor and
 * settle both interleave main-looper idling with short sleeps, so that answers arriving from
 * background work get run on the main looper.
 */
package com.minolin.tapsdk

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.RuntimeEnvironment
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.stub.OrchestratorPage
import com.minolin.tapsdk.utils.TimerUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Drives MinoLin as a host app does, with the stand-in page answering. */
abstract class PageTestBase {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * errors and ready are never reset; JUnit makes a new instance for each test, so each test
     * starts from empty and 0.
     */
    val errors = mutableListOf<TRError>()
    val onError = TRErrorCallback { errors.add(it) }
    var ready = 0

    /** Robolectric's device starts with no network that has internet. */
    @Before
    fun goOnline() = online(true)

    /**
     * With on false the network has capabilities but no internet, which the SDK reports as
     * NETWORK_ERROR.
     */
    fun online(on: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    fun survey(id: String) = JSONObject().put("survey_identifier", id).put("length_in_minutes", 5)

    /**
     * Two placements: wall-home with the single survey s1, and interstitial-level with none.
     */
    fun serve(): OrchestratorPage = OrchestratorPage.serve(
        OrchestratorPage.Placement("wall-home", "wall", "Home wall", JSONArray().put(survey("s1"))),
        OrchestratorPage.Placement("interstitial-level", "interstitial", "Level up"),
    )

    /** Runs the main looper while background work goes on, until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Waits up to 10 seconds; the final assert names what was awaited when it times out.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /**
     * For checking that nothing happens: pumps for a fixed time instead of until a condition.
     */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The default argument serves a page before initialize runs; a test passing its own page just
     * gets that same page back.
     */
    fun initialize(page: OrchestratorPage = serve(), awaitReady: Boolean = true): OrchestratorPage {
        MinoLin.initialize("token-123", "user-7", app, errorCallback = onError, sdkReadyCallback = { ready++ })
        // Both must hold before a test talks to the page: ready fired and orcaCanRespond.
        if (awaitReady) waitFor("ready") { ready > 0 && MinoLin.orcaCanRespond }
        return page
    }

    /** The screen the SDK started last, once it has started one. */
    fun startedScreen(): Intent {
        var started: Intent? = null
        waitFor("a started screen") {
            // nextStartedActivity consumes the intent, so the first one found is kept across
            // polls.
            started = started ?: shadowOf(app).nextStartedActivity
            started != null
        }
        return started!!
    }

    /** A navigation request of a WebView, as a user's tap on a link makes it. */
    fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @After
    fun cleanUp() {
        // The initialization timer is stopped by name as well, in case it is still counting after
        // the quit.
        MinoLin.quitAndCleanup()
        TimerUtil.stopTimer("initializationTimer")
        // Clearing current keeps the next test from seeing this test's page.
        OrchestratorPage.current = null
        shadowOf(Looper.getMainLooper()).idle()
    }
}
