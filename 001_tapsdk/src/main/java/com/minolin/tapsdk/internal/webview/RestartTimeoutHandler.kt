/*
 * Runs when a restart has taken too long. If the controller is still restarting, it clears the
 * flag, marks initialization failed and logs a revive failure. If the init payload already cleared
 * the flag, it does nothing.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.utils.Logger

/**
 * Handler for restart timeout.
 */
internal class RestartTimeoutHandler(private val orchestrator: WebViewController): () -> Unit {
    override operator fun invoke() {
        if (orchestrator.restarting) {
            orchestrator.restarting = false
            orchestrator.stateHolder.state = SdkState.initialization_failed
            Logger.log(logTag, "orca restart timed out",null, "orca_revive", "revive_failure", null)
        }
    }

    companion object {
        private const val logTag = "TROrchestrator.startRestartTimer"
    }
}
