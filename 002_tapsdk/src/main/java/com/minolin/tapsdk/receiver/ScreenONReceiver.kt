/*
 * Checks through the orchestrator whether orca is healthy and restarts the orchestrator when it is
 * not. onReceive returns without action when the context is null, the device is offline or
 * MinoLin.orchestrator is null. Otherwise checkOrca reports a flag and a reason through a
 * callback. A failed check while the SDK state is initializing does nothing. A failed check in any
 * other state logs locally, posts a remote revive_attempt event and then restarts.
 */
package com.minolin.tapsdk.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.state.SdkState
import com.minolin.tapsdk.utils.ConnectionUtils
import com.minolin.tapsdk.utils.LogUtils
import com.minolin.tapsdk.utils.RemoteEventLogger
import com.minolin.tapsdk.utils.TapConstants

import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
class ScreenONReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ScreenStateReceiver"
        private const val DO_NOT_USE = true

        // Registration is disabled.
        internal fun register(context: Context) {
            if (DO_NOT_USE) {
                return
            }
        }
    }


    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        if (!ConnectionUtils.isOnline(context)) {
            return
        }

        val orchestrator = MinoLin.orchestrator ?: return

        orchestrator.checkOrca { isOrcaOk, reason ->
            if (!isOrcaOk) {
                // A failed check during initializing is ignored, with no log, no event and no
                // restart.
                if (orchestrator.sdkStateHolder.state != SdkState.initializing) {
                    LogUtils.internal(TAG, "screen awake. orca not ok. restart.")

                    // The message joins the reason with the state read at this moment, for example
                    // reason R and state S give "R. sdk status at time of death: S".
                    RemoteEventLogger.postEvent(
                        TapConstants.REMOTE_LOG_LEVEL,
                        "ScreenONReceiver.onReceive",
                        "$reason. sdk status at time of death: ${orchestrator.sdkStateHolder.state}",
                        null,
                        "orca_revive",
                        "revive_attempt"
                    )

                    orchestrator.restart()
                }
            } else {
                LogUtils.internal(TAG, "screen awake. orca ok.")
            }
        }

    }
}
