/*
 * Opens an offer URL in whichever app handles ACTION_VIEW, starting it from the WebView's context.
 * If starting fails, the exception message is sent as an ERROR event through SdkCore's web view,
 * and nothing is sent when that is null.
 */
package com.minolin.tapsdk.internal.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.SdkEventDetail
import com.minolin.tapsdk.internal.state.DeliveryMode

/**
 * Opens offer-navigation URLs with an ACTION_VIEW intent.
 */
internal class OfferNavigationCallback(
    private val activity: TRWebViewActivity,
    private val webView: WebView,
) : (String) -> Unit {

    override fun invoke(offerUrl: String) {
        try {
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offerUrl)))
        } catch (t: Exception) {
            SdkCore.webView?.sendEvent(
                SdkEventDetail(
                    ("[handleOfferNavigation] " + t.message),
                    "TRWebViewActivity"
                ),
                DeliveryMode.ERROR,
                false
            )
        }
    }
}
