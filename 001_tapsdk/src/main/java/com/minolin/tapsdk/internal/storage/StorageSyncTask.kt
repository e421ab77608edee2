/*
 * Reads the stored identifier and token from tr_orca_params and passes them to the callback on the
 * main thread. Missing keys come back as empty strings. Any exception skips the callback and is
 * reported remotely instead.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StorageSyncTask(
    private val context: Context,
    private val callback: (String, String) -> Unit
) {
    suspend fun run() {
        try {
            val prefs = context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            // The default is "", so a missing key yields an empty string, and toString() turns the
            // nullable result into a non-null String.
            val userIdentifier = prefs.getString("user_identifier", "").toString()
            val apiToken = prefs.getString("api_token", "").toString()
            // The caller stays suspended until the callback has returned on the main thread.
            withContext(Dispatchers.Main) {
                ParamsCallbackRunner(callback, apiToken, userIdentifier).run()
            }
        } catch (th: Throwable) {
            Logger.postRemoteEvent(
                "ParameterStorage",
                "failed-113",
                th,
                null,
                null,
                null
            )
        }
    }
}
