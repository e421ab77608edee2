/*
 * A one-shot receiver that copies the headset plug state into the shared is_headphones_connected
 * parameter. After the first broadcast it unregisters itself, whatever that broadcast's action
 * was.
 */
package com.minolin.tapsdk.internal.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minolin.tapsdk.internal.utils.Logger

internal class HeadsetPlugReceiver() : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        try {
            val action = intent.action
            if (android.content.Intent.ACTION_HEADSET_PLUG == action) {
                try {
                    // A state of 0 stores "0" and a state of 1 stores "1". A missing extra reads
                    // as -1, and any other value leaves the parameter as it was.
                    if (intent.getIntExtra("state", -1) == 0) ParameterStorage.params["is_headphones_connected"] = "0"
                    if (intent.getIntExtra("state", -1) == 1) ParameterStorage.params["is_headphones_connected"] = "1"
                } catch (th: Throwable) {
                    Logger.postRemoteEvent(
                        "ParameterStorage",
                        "failed-114",
                        th,
                        null,
                        null,
                        null,
                        112
                    )
                }
            }
            // This runs for every action, not only headset plug. The outer catch silently absorbs
            // failures such as unregistering a receiver this context does not hold.
            context?.unregisterReceiver(this)
        } catch (_: Throwable) {
        }
    }
}
