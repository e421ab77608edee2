/*
 * Drives the SDK's screens as a user would. The wall TRWebViewActivity and the interstitial
 * TRDialogActivity are built from the intent the SDK started; the tests then press toolbar
 * buttons, the back key and prompt buttons, and check what the page was sent and what the screens
 * do. Changes the page asks for, such as the abandon button or a new height, are pushed through
 * the served page and applied after settle or waitFor. Load errors in content WebViews are checked
 * through the arguments of the handleSurveyWallRedirect script the page receives.
 */
package com.minolin.tapsdk

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceError
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.Toolbar
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.webview.TRSimpleWebView
import com.minolin.tapsdk.stub.OrchestratorPage
import com.minolin.tapsdk.webview.TRDialogActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest : PageTestBase() {

    private fun open(tag: String) = initialize().also {
        // Only the error listener is given; both other arguments are null.
        MinoLin.showContentForPlacement(tag, null, null, onError)
    }

    /**
     * The pair lets a test use both the page and the running wall.
     */
    private fun openWall() = open("wall-home").let { page ->
        page to Robolectric.buildActivity(TRWebViewActivity::class.java, startedScreen()).setup().get()
    }

    /**
     * The toolbar is found through the rotate button, the one child with a known id.
     */
    private fun TRWebViewActivity.toolbar() = findViewById<ImageButton>(R.id.tr_rotate_button_id)!!.parent as Toolbar

    /**
     * The back arrow has no id; it is the ImageButton whose drawable is the toolbar's navigation
     * icon.
     */
    private fun Toolbar.backArrow() =
        (0 until childCount).map { getChildAt(it) }.first { (it as? ImageButton)?.drawable === navigationIcon }

    @Test
    fun wallBackArrowAsksThePageToCloseAndTheWallFinishesWhenThePageClosesIt() {
        val (page, wall) = openWall()
        wall.toolbar().backArrow().performClick()
        // The back arrow doesn't finish the wall itself: it sends closeSurveyWall(), and the wall
        // finishes when the page closes it.
        waitFor("the wall closed") { wall.isFinishing }
        assertTrue(page.scripts.contains("closeSurveyWall()"))
    }

    @Test
    fun wallToolbarReloadsTheContentAndRotatesTheScreen() {
        val (_, wall) = openWall()
        val content = MinoLin.orchestrator!!.surveyWebView!!
        waitFor("the content loaded") { shadowOf(content).lastLoadedUrl == "https://content.survey-sdk.example/wall/wall-home" }
        val toolbar = wall.toolbar()
        // The reload button is the one remaining ImageButton, neither the back arrow nor rotate.
        val reload = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .single { it is ImageButton && it !== toolbar.backArrow() && it.id != R.id.tr_rotate_button_id }
        reload.performClick()
        assertEquals(1, shadowOf(content).reloadInvocations)
        // The wall starts in portrait, and the rotate button switches it to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, wall.requestedOrientation)
        wall.findViewById<ImageButton>(R.id.tr_rotate_button_id)!!.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wall.requestedOrientation)
    }

    @Test
    fun wallBackArrowAfterThePageShowsAbandonAsksFirstAndAbandonsTheSurvey() {
        val (page, wall) = openWall()
        // Once the page asks for the abandon button, back prompts before leaving instead of asking
        // the page to close.
        page.showAbandonButton()
        settle()
        wall.toolbar().backArrow().performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Leave this survey?", shadowOf(dialog).message)
        // Confirming abandons the survey: abandonSurvey() is sent and the content shows the
        // abandoned page, while the wall stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val content = MinoLin.orchestrator!!.surveyWebView!!
        waitFor("the abandoned page") { shadowOf(content).lastLoadedUrl == "https://content.survey-sdk.example/abandoned/wall-home" }
        assertTrue(page.scripts.contains("abandonSurvey()"))
        assertFalse(wall.isFinishing)
    }

    @Test
    fun aWallBackFromTheBackgroundReleasesItsContentWhenClosedAndReportsPageErrorsIntact() {
        open("wall-home")
        val wall = Robolectric.buildActivity(TRWebViewActivity::class.java, startedScreen()).setup()
        val content = MinoLin.orchestrator!!.surveyWebView!!
        // A description with an apostrophe must reach the page unchanged as the second argument.
        assertEquals("can't reach", pageErrorArguments(content, "can't reach").getString(1))

        // The wall goes to the background and back with saved state before being destroyed, and
        // its content WebView must still be released.
        wall.pause().stop().saveInstanceState(Bundle()).restart().resume()
        wall.pause().stop().destroy()
        assertNull(MinoLin.orchestrator!!.surveyWebView)
        assertTrue(shadowOf(content).wasDestroyCalled())
    }

    private fun error(description: String) = object : WebResourceError() {
        // The code is fixed for these tests; only the description is checked.
        override fun getErrorCode() = -2
        override fun getDescription() = description
    }

    /**
     * A load error in a content WebView: the arguments of the handleSurveyWallRedirect(...) it sends the page, read as
     * the page's script reads them.
     */
    private fun pageErrorArguments(content: WebView, description: String): JSONArray {
        val page = OrchestratorPage.current!!
        val before = page.scripts.size
        // The client's onReceivedError is called directly, with a main-frame request.
        shadowOf(content).webViewClient.onReceivedError(content, request("https://content.survey-sdk.example/gone"), error(description))
        // Only scripts sent after this error count, so the earlier ones are dropped.
        waitFor("a redirect message") { page.scripts.drop(before).any { it.startsWith("handleSurveyWallRedirect(") } }
        val script = page.scripts.drop(before).first { it.startsWith("handleSurveyWallRedirect(") }
        // The call's argument list is wrapped in brackets so it parses as a JSON array, as the
        // page's script reads it.
        return JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]")
    }

    @Test
    fun interstitialBackAsksToAbandonAndStayingKeepsTheSurvey() {
        val page = open("interstitial-level")
        val activity = Robolectric.buildActivity(TRDialogActivity::class.java, startedScreen()).setup().get()
        // The interstitial draws its content in a dialog, the one shown last.
        val dialog = ShadowDialog.getLatestDialog()
        page.showAbandonButton()
        settle()
        // Back on the dialog opens the abandon prompt; the negative button must leave both the
        // dialog and the activity open.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertFalse(prompt.isShowing)
        assertTrue(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun interstitialFollowsThePagesHeightAndOpensLegalLinksInTheSimpleWebView() {
        val page = open("interstitial-level")
        val activity = Robolectric.buildActivity(TRDialogActivity::class.java, startedScreen()).setup().get()
        val window = ShadowDialog.getLatestDialog().window!!
        val density = android.content.res.Resources.getSystem().displayMetrics.density
        // The dialog starts at 240 dp, converted to pixels with the system density; updateHeight
        // later gives a new height in dp.
        assertEquals((240 * density).toInt(), window.attributes.height)
        page.updateHeight(400f)
        waitFor("the new height") { window.attributes.height == (400 * density).toInt() }

        val link = Uri.parse("https://www.survey-vendor.example/legal/privacy")
        val content = MinoLin.orchestrator!!.dialogWebView!!
        // true: the content WebView doesn't load the legal link; it is opened in TRSimpleWebView
        // with the link as its data.
        assertTrue(shadowOf(content).webViewClient.shouldOverrideUrlLoading(content, request(link.toString())))
        val legal = shadowOf(activity).nextStartedActivity
        assertEquals(TRSimpleWebView::class.java.name, legal.component?.className)
        assertEquals(link, legal.data)

        // Interstitial content reports load errors to the page just as the wall's content does.
        assertEquals("can't reach", pageErrorArguments(content, "can't reach").getString(1))
    }
}
