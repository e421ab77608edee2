/*
 * Checks how placement content gets from the page to the host. Survey lists and placement details
 * are read from the placements the page sent. Showing a survey opens TRWebViewActivity for a wall,
 * and for an interstitial draws a dialog over the Activity passed to initialize. Survey ids and
 * the wall's configuration extra are compared with what the served page sent or computed.
 */
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.stub.OrchestratorPage
import com.minolin.tapsdk.webview.TRWebViewActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlacementContentTest : PageTestBase() {

    @Test
    fun surveysOfAPlacementComeFromThePageAndAreCountedAsAnImpression() {
        val page = initialize()
        assertEquals(listOf("s1"), MinoLin.getSurveysForPlacement("wall-home", onError)!!.map { it.surveyId })
        assertTrue(MinoLin.hasSurveysForPlacement("wall-home", onError))
        assertFalse(MinoLin.hasSurveysForPlacement("interstitial-level", onError))
        // Reading the surveys of a placement sends onGetSurveysImpression for its tag to the page.
        waitFor("impression") { "onGetSurveysImpression(\"wall-home\")" in page.scripts }
        assertTrue(errors.isEmpty())
    }

    @Test
    fun placementDetailsOrThePlacementError() {
        initialize()
        assertEquals("Home wall", MinoLin.getPlacementDetails("wall-home", onError)!!.name)
        assertNull(MinoLin.getPlacementDetails("nowhere", onError))
        // Only the unknown tag adds an error; 2000 is the code for a tag with no stored placement.
        assertEquals(2000, errors.single().code)
    }

    @Test
    fun showSurveyForPlacementOpensTheWallWithThePagesConfiguration() {
        val page = initialize()
        MinoLin.showSurveyForPlacement("wall-home", "s1", errorListener = onError)
        val started = startedScreen()
        assertEquals(TRWebViewActivity::class.java.name, started.component!!.className)
        // The configuration extra is exactly what the page computed for this show.
        assertEquals(page.lastConfiguration, started.getStringExtra("configuration"))
        // The script starts with tag and survey id; more arguments may follow them.
        assertTrue(page.scripts.any { it.startsWith("showSurveyForPlacement(\"wall-home\", \"s1\"") })
    }

    @Test
    fun anInterstitialSurveyIsDrawnOverTheActivityGivenToInitialize() {
        // Served here because PageTestBase.serve gives interstitial-level no surveys.
        OrchestratorPage.serve(OrchestratorPage.Placement("interstitial-level", "interstitial", surveys = JSONArray().put(survey("q1"))))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MinoLin.initialize("token-123", "user-7", activity, errorCallback = onError, sdkReadyCallback = { ready++ })
        waitFor("ready") { ready > 0 && MinoLin.orcaCanRespond }
        MinoLin.showSurveyForPlacement("interstitial-level", "q1", errorListener = onError)
        // With an Activity given to initialize, the interstitial is a dialog over it and no new
        // activity starts; with the Application, ScreensTest shows a TRDialogActivity being
        // started instead.
        waitFor("the dialog over the app") { MinoLin.trDialogNonActivity != null }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
