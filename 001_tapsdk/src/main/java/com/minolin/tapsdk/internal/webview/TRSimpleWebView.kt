/*
 * Shows the URL in the launch intent's data in a WebView with JavaScript and DOM storage enabled.
 * The WebView sits below a toolbar whose back arrow finishes the activity. The layout is built in
 * code, not XML, and SimpleWebViewClient keeps link clicks inside this WebView.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toolbar
import androidx.core.content.ContextCompat
import com.minolin.tapresearchkotlinsdk.R

class TRSimpleWebView : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create UI programmatically
        val toolbar = Toolbar(this)
        setupToolbar(toolbar)

        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = SimpleWebViewClient()
            // Missing intent data turns into the text "null", which is then loaded as the URL.
            loadUrl("${intent.data}")
        }

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )

            // The toolbar is added first, so it sits above the WebView in the vertical layout.
            addView(toolbar)
            addView(webView)
        }

        setContentView(mainLayout)
    }

    // configures the toolbar's title and back navigation
    fun setupToolbar(toolbar: Toolbar) {
        toolbar.apply {
            // The title is empty, so only the back arrow shows.
            title = ""
            navigationIcon = ContextCompat.getDrawable(
                this@TRSimpleWebView, R.drawable.baseline_arrow_back_black_18
            )
            setNavigationOnClickListener {
                finish()
            }
        }
    }
}

/**
 * Keeps the legal pages' navigation inside this WebView.
 */
class SimpleWebViewClient : android.webkit.WebViewClient()
