/*
 * Presents web content according to SdkCore's remote configuration, either through SdkCore's
 * dialog or by launching TRWebViewActivity with the config JSON.
 */
package com.minolin.tapsdk.internal

import android.content.Intent
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

/** Routes to the dialog or the intent-based web view depending on the remote configuration. */
internal class OpenWebViewAction : () -> Unit {
    override fun invoke() {
        val remoteConfig = SdkCore.remoteConfig
        val webView = remoteConfig?.webview
        val navBar = remoteConfig?.navigationBar

        // A null remoteConfig or navBar also selects the dialog, because null != 0 is true.
        if (webView == null && navBar?.show != 0) {
            SdkCore.showDialog()
        } else {
            SdkCore.pendingIntent = Intent(SdkCore.appContext, TRWebViewActivity::class.java)
                .putExtra("configuration", SdkCore.configJson)
            // This flag is required because the launch goes through the application context, not
            // an Activity.
            SdkCore.pendingIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            SdkCore.appContext?.startActivity(SdkCore.pendingIntent)
        }
    }
}
