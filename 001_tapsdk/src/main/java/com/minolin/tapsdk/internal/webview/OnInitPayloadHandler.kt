/*
 * Runs when the page delivers its init payload. It adopts the payload's user identifier, marks the
 * SDK initialized and runs a script that stores a fixed tag. If the controller is restarting, it
 * replays the transactions queued during the restart. Otherwise it registers the bridge's reward
 * and data callbacks and signals readiness to the app.
 */
package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.internal.models.TRInitPayload
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.FeatureFlags
import com.minolin.tapsdk.internal.utils.EventTracker
import com.minolin.tapsdk.internal.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handler for init payload.
 */
internal class OnInitPayloadHandler(private val orchestrator: WebViewController) : (TRInitPayload) -> Unit {
    override operator fun invoke(initPayload: TRInitPayload) {
        if (orchestrator.userIdentifier != initPayload.userIdentifier) {
            orchestrator.userIdentifier = initPayload.userIdentifier
        }
        orchestrator.stateHolder.state = SdkState.initialized

        orchestrator.runScript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")

        if (orchestrator.restarting) {
            EventTracker.track("restartTimer")
            Logger.log(logTag, "pending transactions: ${orchestrator.pendingTransactions}", null, "orca_revive", "revive_success", null)
            // Clearing the flag here makes a later RestartTimeoutHandler call do nothing.
            orchestrator.restarting = false
            // The queue is replayed and emptied inside one lock on the controller, so other code
            // synchronizing on it never sees a half-processed list.
            synchronized (orchestrator) {
                if (!orchestrator.pendingTransactions.isEmpty()) {
                    // The flag is read once, so every queued transaction takes the same path: a
                    // main-thread RetryTransactionCoroutine, or a direct resend with true as the
                    // last argument.
                    val retry = FeatureFlags.isEnabled("retry_last_callback_on_restart")
                    for (transaction in orchestrator.pendingTransactions) {
                        if (retry) {
                            CoroutineScope(Dispatchers.Main).launch {
                                RetryTransactionCoroutine(orchestrator, transaction.script, false, transaction.callback)()
                            }
                        } else {
                            orchestrator.sendTransaction(transaction.script, transaction.callback, true)
                        }
                    }
                    orchestrator.pendingTransactions.clear()
                }
            }
        } else {
            // A null jsBridge registers null callbacks.
            WebViewController.registerRewardCallback(orchestrator.jsBridge?.rewardCallback)
            WebViewController.registerQqDataCallback(orchestrator.jsBridge?.qqDataCallback)
            orchestrator.sdkReadyCallback?.onMinoLinSdkReady()
        }
    }

    companion object {
        private const val logTag = "TROrchestrator.sdkInitCallback"
    }
}
