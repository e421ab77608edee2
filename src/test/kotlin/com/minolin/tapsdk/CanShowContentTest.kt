/*
 * Checks the outcomes of canShowContentForPlacement: false with NOT_INITIALIZED before initialize,
 * true for a ready placement, false with code 2000 for an unknown tag, and false with
 * NETWORK_ERROR when offline after initialize. Each false result comes with exactly one error and
 * each true with none.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.utils.TapErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanShowContentTest : PageTestBase() {

    @Test
    fun beforeInitializeItIsNotInitializedWithTheState() {
        assertFalse(MinoLin.canShowContentForPlacement("wall-home", onError))
        assertEquals(TapErrorCodes.NOT_INITIALIZED.code, errors.single().code)
        // The description ends with the SDK state in brackets after an arrow, here
        // not_started_yet.
        assertTrue(errors.single().description!!.endsWith("-> [not_started_yet]"))
    }

    @Test
    fun aReadyPlacementCanShowAndAnUnknownTagGetsThePlacementError() {
        initialize()
        assertTrue(MinoLin.canShowContentForPlacement("wall-home", onError))
        assertTrue(errors.isEmpty())
        assertFalse(MinoLin.canShowContentForPlacement("nowhere", onError))
        assertEquals(2000, errors.single().code)
    }

    @Test
    fun offlineAfterInitializeItReportsNetworkError() {
        initialize()
        // Going offline after ready is enough for the check to fail, so connectivity is read when
        // the check runs.
        online(false)
        assertFalse(MinoLin.canShowContentForPlacement("wall-home", onError))
        assertEquals(TapErrorCodes.NETWORK_ERROR.code, errors.single().code)
    }
}
