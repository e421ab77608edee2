/*
 * Checks that data the page pushes reaches the app's callbacks: rewards, quick-question data and
 * refreshed surveys. Each test initializes through PageTestBase, sets a callback, waits until the
 * page knows the callback is there, then has the page send data and waits for it to arrive. The
 * reward test also replaces the callback and kills the page's renderer, checking the replacement
 * still receives rewards from the revived page.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRReward
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallbacksTest : PageTestBase() {

    /**
     * One reward in the array shape the page sends; the Int amount is read back as a Float, so 50
     * becomes 50f.
     */
    private fun reward(id: String, amount: Int) =
        JSONArray().put(JSONObject().put("transactionIdentifier", id).put("rewardAmount", amount).put("placementTag", "wall-home"))

    @Test
    fun rewardsReachTheRewardCallbackAndItsReplacement() {
        val first = mutableListOf<TRReward>()
        val page = serve()
        MinoLin.initialize("token-123", "user-7", app, { first.addAll(it) }, onError, { ready++ })
        waitFor("ready") { ready > 0 && MinoLin.orcaCanRespond }
        page.grantRewards(reward("t1", 50))
        waitFor("first rewards") { first.isNotEmpty() }
        assertEquals(50f, first.single().rewardAmount)

        val second = mutableListOf<TRReward>()
        MinoLin.setRewardCallback { second.addAll(it) }
        // A count of 2 means the page was told a second time that a reward callback exists, so the
        // replacement is registered before t2 is granted.
        waitFor("callback available") { page.callbacksAvailable["reward"] == true && page.scripts.count { it == "setCallbackAvailable('reward', true)" } == 2 }
        page.grantRewards(reward("t2", 70))
        waitFor("second rewards") { second.isNotEmpty() }
        assertEquals("t2", second.single().transactionIdentifier)
        // The first callback got nothing more once it was replaced.
        assertEquals(1, first.size)

        // The system reclaims the page's renderer; the page revived for the next call keeps the replacement.
        val orca = MinoLin.orchestrator!!.orcaWebView!!
        // A null detail is enough here; the page stays dead until the next SDK call,
        // sendUserAttributes, finds it and revives it.
        shadowOf(orca).webViewClient.onRenderProcessGone(orca, null)
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback = onError)
        waitFor("revived") { page.userAttributes != null }
        page.grantRewards(reward("t3", 90))
        // Size 2 is t2 plus t3: the revived page delivers to the replacement, not to the first
        // callback.
        waitFor("rewards after the revive") { second.size == 2 }
        assertEquals(1, first.size)
    }

    @Test
    fun quickQuestionDataReachesTheQuickQuestionCallback() {
        val page = initialize()
        val received = mutableListOf<QQPayload>()
        MinoLin.setQuickQuestionCallback { received.add(it) }
        // The page only sends once qq_data is marked available, so the test waits for that first.
        waitFor("qq available") { page.callbacksAvailable["qq_data"] == true }
        page.sendQuickQuestion(JSONObject().put("survey_identifier", "qq-1"))
        waitFor("qq data") { received.isNotEmpty() }
        assertEquals("qq-1", received.single()["survey_identifier"]!!.jsonPrimitive.content)
    }

    @Test
    fun refreshedSurveysReachTheListenerAndThePlacement() {
        val page = initialize()
        val refreshed = mutableListOf<String>()
        MinoLin.setSurveysRefreshedListener { refreshed.add(it) }
        page.refreshSurveys("wall-home", JSONArray().put(survey("s2")).put(survey("s3")))
        waitFor("refreshed") { refreshed.isNotEmpty() }
        assertEquals(listOf("wall-home"), refreshed)
        // The refresh replaces the stored surveys: s1 from serve() is gone and s2, s3 remain in
        // order.
        assertEquals(listOf("s2", "s3"), MinoLin.getSurveysForPlacement("wall-home", onError)!!.map { it.surveyId })
    }
}
