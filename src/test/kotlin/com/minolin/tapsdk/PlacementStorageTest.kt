/*
 * Checks PlacementStorage on its own, without a page. decode reads tag and placement_details from
 * the page's JSON and ignores unknown keys such as extra_key. Adding a placement for a tag already
 * stored keeps the newer entry. Looking up an unknown or removed tag gives a placement carrying
 * error 2000 from getPlacementByTag, and null from getPlacementByTagOrNull.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.storage.PlacementStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementStorageTest {

    @Test
    fun keepsThePlacementThePageSendsAndAnswersAnUnknownTagWithThePlacementError() {
        val sent = PlacementStorage.decode(
            """{"tag":"home","placement_details":{"name":"Home"},"extra_key":1}"""
        )
        PlacementStorage.add(sent)
        PlacementStorage.add(PlacementStorage.decode("""{"tag":"home","placement_details":{"name":"Home 2"}}"""))

        val kept = PlacementStorage.getPlacementByTag("home")
        assertNull(kept.error)
        assertEquals("Home 2", kept.placementDetails?.name)

        val unknown = PlacementStorage.getPlacementByTag("nowhere")
        assertEquals(2000, unknown.error?.code)
        assertNull(PlacementStorage.getPlacementByTagOrNull("nowhere"))

        // remove takes the stored placement object; afterwards home is answered like any unknown
        // tag.
        PlacementStorage.remove(kept)
        assertEquals(2000, PlacementStorage.getPlacementByTag("home").error?.code)
    }
}
