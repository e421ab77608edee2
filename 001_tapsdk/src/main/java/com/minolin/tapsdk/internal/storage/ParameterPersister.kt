/*
 * Publishes the user identifier and API token twice: first into ParameterStorage's in-memory
 * header and parameter maps, then into the tr_orca_params preferences. Each step has its own try,
 * so a failure in the first still lets the second run, and each reports under its own code.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.Logger

internal class ParameterPersister(
    private val userIdentifier: String?,
    private val apiToken: String,
    private val context: Context
) {
    fun run() {
        try {
            // A null identifier is stored as the empty string, both here and in the preferences,
            // so readers never get null from either.
            ParameterStorage.nativeHeaders["X-User-Identifier"] = userIdentifier ?: ""
            ParameterStorage.params["user_identifier"] = userIdentifier ?: ""
            ParameterStorage.nativeHeaders["X-Api-Token"] = apiToken
            ParameterStorage.params["api_token"] = apiToken
        } catch (th: Throwable) {
            Logger.postRemoteEvent(
                "ParameterStorage",
                "failed-109",
                th,
                null,
                null,
                null,
                112
            )
        }
        try {
            // These keys are the ones StorageSyncTask reads back. apply() writes them to disk
            // asynchronously.
            context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE).edit()
                .putString("api_token", apiToken)
                .putString("user_identifier", userIdentifier ?: "").apply()
        } catch (th: Throwable) {
            Logger.postRemoteEvent(
                "ParameterStorage",
                "failed-110",
                th,
                null,
                null,
                null,
                112
            )
        }
    }
}
