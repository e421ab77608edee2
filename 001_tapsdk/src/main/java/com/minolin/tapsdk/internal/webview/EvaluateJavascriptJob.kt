package com.minolin.tapsdk.internal.webview

/**
 * Verifies orca health, then evaluates a JavaScript message.
 *
 * @param orchestrator The WebViewController instance
 * @param message The JavaScript message to evaluate
 * @param restartOnDeath If true, restart orca when it's unresponsive
 * @param callback Optional callback for the result
 */
internal class EvaluateJavascriptJob(
    private val orchestrator: WebViewController,
    private val message: String,
    private val restartOnDeath: Boolean,
    private val callback: ((String?) -> Unit)?,
) {

    /**
     * Nothing is evaluated here. Once the health check answers, JavascriptEvaluation either
     * evaluates, queues and restarts, or reports orca as unavailable.
     */
    fun run() {
        // verify orca health, evaluate or revive
        orchestrator.checkOrcaHealth(
            callback = JavascriptEvaluation(
                orchestrator = orchestrator,
                message = message,
                callback = callback,
                restartOnDeath = restartOnDeath,
            ),
        )
    }
}
