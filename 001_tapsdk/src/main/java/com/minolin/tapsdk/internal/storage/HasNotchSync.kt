/*
 * Writes one has_notch string into the tr_orca_params preferences, using the webview activity as
 * the context. Because apply() saves asynchronously, only exceptions thrown while opening or
 * editing the preferences reach the remote report.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.Logger
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class HasNotchSync(
    private val activity: TRWebViewActivity,
    private val hasNotch: String
) {
    fun run() {
        try {
            activity.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE).edit()
                .putString("has_notch", hasNotch).apply()
        } catch (th: Throwable) {
            Logger.postRemoteEvent(
                "ParameterStorage",
                "failed-106",
                th,
                null,
                null,
                null,
                112
            )
        }
    }
}
