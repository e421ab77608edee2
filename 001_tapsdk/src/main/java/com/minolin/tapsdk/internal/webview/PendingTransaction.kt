package com.minolin.tapsdk.internal.webview

/**
 * Represents a pending JavaScript transaction to be evaluated in the WebView.
 *
 * @property message The JavaScript code to execute
 * @property callback Optional callback to receive the result
 */
internal data class PendingTransaction(
    val message: String,
    val callback: ((String?) -> Unit)?,
)
