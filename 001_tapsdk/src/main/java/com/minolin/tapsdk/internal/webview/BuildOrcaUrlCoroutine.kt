/*
 * Builds the orchestrator page URL for a WebViewController and hands it to LoadOrcaUrlCoroutine on
 * the main thread. It first prepares and initializes ParameterStorage. It then starts a background
 * ParameterPersister job that the rest of the method does not wait for. The URL is made of a host
 * picked by a boolean shared preference, then fixed query and fragment values, then every stored
 * parameter except api_token and user_identifier.
 */
package com.minolin.tapsdk.internal.webview

import android.content.Context
import com.minolin.tapsdk.internal.storage.ParameterPersister
import com.minolin.tapsdk.internal.storage.ParameterStorage
import com.minolin.tapsdk.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutine for building orca url.
 */
internal class BuildOrcaUrlCoroutine(private val orchestrator: WebViewController, private val isRevive: Int?) {
    suspend operator fun invoke() {
        // Both steps must run before ParameterStorage.parameters is read further down.
        ParameterStorage.prepare(orchestrator.context)
        ParameterStorage.initialize(orchestrator.context)
        val context = orchestrator.context
        val apiToken = orchestrator.apiToken
        val userIdentifier = orchestrator.userIdentifier
        CoroutineScope(Dispatchers.IO).launch {
            ParameterPersister(userIdentifier, apiToken, context)()
        }
        val homePageUrl = StringBuilder().apply {
            // Any failure reading the preference falls back to false, which selects the default
            // host.
            val useHothEnvironment = runCatching {
                orchestrator.context.getSharedPreferences("tap-rewards-load-hoth-environment", Context.MODE_PRIVATE)
                    .getBoolean("tap-rewards-load-hoth-environment", false)
            }.getOrDefault(false)
            val manualInit = if (orchestrator.manualInit) 1 else 0
            // Counts whole ten-second intervals, so 1,234,567,890,123 ms gives 123,456,789, and
            // the value changes only once every ten seconds.
            val t: Long = System.currentTimeMillis() / 10000
            val initTimestamp = System.currentTimeMillis()
            val env = if (useHothEnvironment) "&env=hoth" else ""
            val urlStr = if (useHothEnvironment) "https://sdk-orchestrator-hoth.platform.example" else "https://sdk-orchestrator.platform.example"
            append("$urlStr/?t=$t/#?api_token=")
            append(orchestrator.apiToken)
            append("&user_identifier=")
            append(orchestrator.userIdentifier)
            // A null isRevive appears in the URL as the text null.
            append("&manual_init=$manualInit$env&is_revive=$isRevive&init_timestamp=$initTimestamp")
            val parameters = StringBuilder(4096)
            // If iteration throws, the error is logged and the parameters gathered before the
            // failure are still appended.
            try {
                for (key in ParameterStorage.parameters.keys) {
                    // api_token and user_identifier are already part of the url
                    if (key == "api_token" || key == "user_identifier") continue
                    parameters.append("&").append(key).append("=").append(ParameterStorage.parameters[key])
                }
            } catch (e: Throwable) {
                Logger.log("ParameterStorage", "failed-100", e, null)
            }
            append(parameters.toString())
        }.toString()
        // Loading is moved to the main dispatcher because it calls into the WebView.
        withContext(Dispatchers.Main) {
            LoadOrcaUrlCoroutine(orchestrator, homePageUrl)()
        }
    }
}
