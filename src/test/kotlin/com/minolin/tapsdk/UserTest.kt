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
        MinoLin.sendUserAttributes(hashMapOf("age" to 30), errorCallback = onError)
        assertEquals(TapErrorCodes.MISSING_USER_IDENTIFIER.code, errors.single().code)

        val page = initialize()
        MinoLin.sendUserAttributes(hashMapOf("age" to 30, "name" to "O'Neil"), true, onError)
        waitFor("attributes") { page.userAttributes != null }
        assertEquals(30, page.userAttributes!!.getInt("age"))
        assertEquals("O'Neil", page.userAttributes!!.getString("name"))
        assertEquals(1, errors.size)
    }

    @Test
    fun setUserIdentifierReachesThePage() {
        val page = initialize()
        MinoLin.setUserIdentifier("user-9")
        waitFor("user") { page.userIdentifier == "user-9" }
    }
}
