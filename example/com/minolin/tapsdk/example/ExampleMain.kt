/*
 * Runs the example host screen inside Robolectric and prints which SDK screen it started and the
 * extras that screen was given. The emulated network first gets an internet capability, since the
 * SDK reports a network error without it. The orchestrator page, with a wall and an interstitial
 * placement, is served before the activity is built, so initialize finds it. The main looper is
 * then pumped until an activity has been started or 15 seconds pass.
 */
package com.minolin.tapsdk.example

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.minolin.tapsdk.stub.OrchestratorPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: runs ExampleHostActivity under Robolectric, with the stand-in orchestrator page serving two
 * placements, and prints what came back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleMain {

    /**
     * Being a JUnit test is only how it gets launched: it asserts nothing, prints, and returns
     * early when no screen starts.
     */
    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, online)

        val surveys = JSONArray().put(JSONObject().put("survey_identifier", "survey-1").put("length_in_minutes", 4))
        // The reference is kept so the configuration the page computed can be printed at the end.
        val page = OrchestratorPage.serve(
            OrchestratorPage.Placement("home-wall", "wall", "Earn coins", surveys),
            OrchestratorPage.Placement("level-up", "interstitial", "Level complete"),
        )

        Robolectric.buildActivity(ExampleHostActivity::class.java).setup()

        // The SDK's work goes on in the background, so the loop alternates idling the main looper
        // with short sleeps, bounded at 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        var started = shadowOf(app).nextStartedActivity
        while (started == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            started = shadowOf(app).nextStartedActivity
        }
        // One more idle runs any main-thread work posted after the screen was started.
        shadowOf(Looper.getMainLooper()).idle()
        if (started == null) {
            println("[example] no screen was started")
            return
        }
        val extras = started.extras
        println("[example] started ${started.component?.className}")
        // Keys are sorted for stable output; Bundle.getString gives null for an extra that isn't a
        // String.
        extras?.keySet()?.sorted()?.forEach { println("[example]   $it = ${extras.getString(it)}") }
        // Compare with the configuration extra printed above: the two should match.
        println("[example] page computed: ${page.lastConfiguration}")
    }
}
