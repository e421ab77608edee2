/*
 * Holds a callback with fixed arguments so it can be run later, passing the token first and the
 * identifier second.
 */
package com.minolin.tapsdk.internal.storage

internal class ParamsCallbackRunner(
    private val callback: (String, String) -> Unit,
    private val apiToken: String,
    private val userIdentifier: String
) {
    fun run() {
        callback(apiToken, userIdentifier)
    }
}
