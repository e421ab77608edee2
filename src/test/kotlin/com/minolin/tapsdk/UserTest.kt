/*
 * Checks that user attributes and the user identifier reach the page as script calls, and that
 * sendUserAttributes fails before initialize(). It also checks that repeated setUserIdentifier
 * calls made before the page is ready leave only the last value on the page. The test reads what
 * the page parsed from the evaluated scripts to confirm that quotes and backslashes arrive intact.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.utils.TapErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest : PageTestBase() {

    @Test
    fun userAttributesReachThePageAndNeedAUserIdentifier() {
        // No initialize() has run yet, so the call reports MISSING_USER_IDENTIFIER to onError.
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback = onError)
        assertEquals(TapErrorCodes.MISSING_USER_IDENTIFIER.code, errors.single().code)

        val page = initialize()
        // The single quote, double quotes and backslash test the escaping into the script. The
        // page parses the first argument back as JSON, and true is the clear flag it reads from
        // the second argument.
        MinoLin.sendUserAttributes(hashMapOf("age" to 30, "name" to "O'Neil", "motto" to "say \"hi\" \\ go"), true, onError)
        waitFor("attributes") { page.userAttributes != null }
        assertEquals(30, page.userAttributes!!.getInt("age"))
        assertEquals("O'Neil", page.userAttributes!!.getString("name"))
        assertEquals("say \"hi\" \\ go", page.userAttributes!!.getString("motto"))
        // The count is still one, so the call after initialize() raised no error.
        assertEquals(1, errors.size)
    }

    @Test
    fun setUserIdentifierReachesThePage() {
        val page = initialize()
        MinoLin.setUserIdentifier("user-9")
        waitFor("user") { page.userIdentifier == "user-9" }
        MinoLin.setUserIdentifier("O'Neil \\ 9")
        waitFor("user with a quote") { page.userIdentifier == "O'Neil \\ 9" }
    }

    @Test
    fun onlyTheLastOfRepeatedCallsBeforeReadyReachesThePage() {
        // awaitReady = false lets the three calls run before the page reports ready. Each sleep of
        // 200 ms spaces them out.
        val page = initialize(awaitReady = false)
        for (user in listOf("a", "b", "c")) {
            MinoLin.setUserIdentifier(user)
            Thread.sleep(200)
        }
        waitFor("ready") { ready > 0 && MinoLin.orcaCanRespond }
        waitFor("user") { page.userIdentifier == "c" }
        // The pause leaves time for any later updateCurrentUser script to appear before the filter
        // counts them. Only "c" may remain.
        settle(500)
        assertEquals(listOf("updateCurrentUser(\"c\")"), page.scripts.filter { it.startsWith("updateCurrentUser") })
    }
}
