/*
 * STAND-IN hook: a Robolectric shadow of android.webkit.WebView that hands the orchestrator WebView's loadUrl and
 * evaluateJavascript calls to OrchestratorPage (the stand-in for the maker's page). Other WebViews behave as
 * Robolectric's own shadow. Registered for every test in robolectric.properties.
 */
package com.minolin.tapsdk.stub

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {

    @RealObject
    private lateinit var realWebView: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        OrchestratorPage.current?.onLoadUrl(realWebView, url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        OrchestratorPage.current?.evaluate(realWebView, script, callback)
    }
}
