package com.minolin.tapsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest : PageTestBase() {

    @Test
    fun initializeReachesTheReadyCallback() {
        val page = initialize()!!
        assertTrue(MinoLin.isReady())
        assertEquals(1, ready)
        assertEquals("token-123", page.urlParameters["api_token"])
        assertEquals("user-7", page.urlParameters["user_identifier"])
        assertTrue(errors.isEmpty())
    }
}
