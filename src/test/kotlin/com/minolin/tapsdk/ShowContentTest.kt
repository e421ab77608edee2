/*
 * Calls MinoLin.showContentForPlacement against the page that initialize() returns. Each test then
 * checks which screen opens, what the screen's intent carries, which content callbacks fire and in
 * what order, and what reaches onError. The page answers the SDK's scripts through bridge calls it
 * posts to the main thread, so outcomes that arrive as callbacks are awaited with waitFor rather
 * than asserted at once.
 */
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.webview.TRDialogActivity
import com.minolin.tapsdk.webview.TRWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowContentTest : PageTestBase() {
    /**
     * Each callback adds "shown <tag>" or "dismissed <tag>" to this list, so one equality check
     * covers both which callbacks fired and their order.
     */
    private val events = mutableListOf<String>()
    private val content = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) { events.add("shown $placementTag") }
        override fun onMinoLinContentDismissed(placementTag: String) { events.add("dismissed $placementTag") }
    }

    @Test
    fun wallOpensWithThePagesConfigurationAndReportsShownThenDismissed() {
        val page = initialize()
        MinoLin.showContentForPlacement("wall-home", content, hashMapOf<String, Any>("level" to 3), onError)
        val intent = startedScreen()
        assertEquals(TRWebViewActivity::class.java.name, intent.component?.className)
        // The screen gets the page's configuration string unchanged, as the "configuration" extra.
        assertEquals(page.lastConfiguration, intent.getStringExtra("configuration"))
        // The extras map goes to the page as JSON text in the script's second argument, so
        // {"level":3} appears escaped as "{\"level\":3}".
        assertTrue(page.scripts.contains("showContentForPlacement(\"wall-home\", \"{\\\"level\\\":3}\")"))
        waitFor("content shown") { events == listOf("shown wall-home") }
        // The page answers by calling closeWebView and then onMinoLinContentDismissedForPlacement,
        // and the second call produces the "dismissed" event.
        page.closeContent()
        waitFor("content dismissed") { events == listOf("shown wall-home", "dismissed wall-home") }
        assertTrue(errors.isEmpty())
    }

    @Test
    fun interstitialOpensTheDialogActivityWithBothOrientationsThroughTheDeprecatedForm() {
        val page = initialize()
        // The overload that takes app as its second argument is deprecated, so the warning is
        // suppressed for this call only.
        @Suppress("DEPRECATION")
        MinoLin.showContentForPlacement("interstitial-level", app, content, errorListener = onError)
        val intent = startedScreen()
        assertEquals(TRDialogActivity::class.java.name, intent.component?.className)
        // The page's interstitial configuration holds "portrait" and "landscape" frames of 320x240
        // and 480x200. The intent carries each one under "<orientation>Configuration", and the
        // test compares them with zero tolerance.
        val computed = JSONObject(page.lastConfiguration!!)
        for (orientation in listOf("portrait", "landscape")) {
            val frame = JSONObject(intent.getStringExtra("${orientation}Configuration")!!)
                .getJSONObject("webview").getJSONObject("frame")
            val pageFrame = computed.getJSONObject(orientation).getJSONObject("webview").getJSONObject("frame")
            assertEquals(pageFrame.getDouble("width"), frame.getDouble("width"), 0.0)
            assertEquals(pageFrame.getDouble("height"), frame.getDouble("height"), 0.0)
        }
    }

    @Test
    fun interstitialWithAParentActivityIsDrawnOverItUntilThePageClosesIt() {
        val page = initialize()
        val parent = Robolectric.buildActivity(Activity::class.java).setup().get()
        MinoLin.showContentForPlacement("interstitial-level", content, null, onError, parent)
        // With a parent activity, no new activity starts. The dialog shows over the parent, and
        // trDialogNonActivity stays non-null until the page closes the content.
        waitFor("the dialog over the app") { MinoLin.trDialogNonActivity != null }
        assertEquals(WebViewTypeOpen.INTERSTITIAL, MinoLin.webviewTypeOpen)
        assertNull(shadowOf(app).nextStartedActivity)
        page.closeContent()
        waitFor("the dialog closed") { MinoLin.trDialogNonActivity == null }
        assertEquals(WebViewTypeOpen.NONE, MinoLin.webviewTypeOpen)
    }

    @Test
    fun anUnknownTagReachesTheErrorCallback() {
        initialize()
        MinoLin.showContentForPlacement("nowhere", content, errorListener = onError)
        // The page answers an unknown tag with onMinoLinDidError and code 2000. single() also
        // fails if more than one error arrived.
        assertEquals(2000, errors.single().code)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
