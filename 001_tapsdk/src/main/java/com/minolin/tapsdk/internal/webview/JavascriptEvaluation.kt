package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.Logger

/**
 * Evaluates JavaScript messages after verifying orca health.
 *
 * This callback is invoked by [WebViewController.checkOrcaHealth] with the
 * health status.
 *
 * @property orchestrator The WebViewController instance
 * @property message The JavaScript message to evaluate
 * @property callback Optional callback for the result
 * @property restartOnDeath If true, restart orca when it's unresponsive
 */
internal class JavascriptEvaluation(
    private val orchestrator: WebViewController,
    private val message: String,
    private val callback: ((String?) -> Unit)?,
    private val restartOnDeath: Boolean,
) : (Boolean, String) -> Unit {

    /**
     * evaluateOrRevive takes the detail first and the health flag second.
     */
    override fun invoke(isHealthy: Boolean, detail: String) {
        evaluateOrRevive(detail, isHealthy)
    }

    private fun evaluateOrRevive(reason: String, isHealthyFirstRun: Boolean) {
        // orca is running
        if (isHealthyFirstRun) {
            // If the view is cleared after the health check, the message is dropped and the
            // callback never runs.
            orchestrator.orcaWebView?.evaluateJavascript(message) { result ->
                logJsResult(message, callback, result)
            }
            return
        }

        val status = orchestrator.sdkStateHolder.state
        // nothing to do while the sdk is initializing or not yet started
        if (status == SdkState.initializing || status == SdkState.not_started_yet) return

        // orca is unresponsive: queue the call and restart orca
        if (restartOnDeath) {
            Logger.postRemoteEvent(
                "TROrchestrator.evaluateJavascript",
                reason + ". js-message: [$message] callback: [$callback] sdk " +
                        "status: [${orchestrator.sdkStateHolder.state}] " +
                        "restarting orca.",
                null,
                "orca_revive",
                "revive_attempt",
                null,
            )
            // The call is added under the orchestrator's lock and queued before restartOrca is
            // called.
            synchronized(orchestrator) {
                orchestrator.pendingCalls.add(PendingTransaction(message, callback))
            }
            orchestrator.restartOrca()
            return
        }

        // Without a restart, the caller is told orca is unavailable and no error is logged.
        orchestrator.reportUnavailable(message, callback, logError = false)
    }

    companion object {

        private fun logJsResult(message: String, callback: ((String?) -> Unit)?, result: String?) {
            // A null callback drops the result.
            callback?.invoke(result)
        }
    }
}
