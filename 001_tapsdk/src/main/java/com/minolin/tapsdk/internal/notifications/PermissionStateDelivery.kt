/*
 * Calls the callback with true only if prompting is allowed and not recently done.
 */
package com.minolin.tapsdk.internal.notifications

class PermissionStateDelivery(
    private val callback: NotificationCallback,
    private val canPrompt: Boolean,
    private val recentlyPrompted: Boolean
) {
    fun deliver() {
        callback((canPrompt && !recentlyPrompted))
    }
}
