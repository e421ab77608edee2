/*
 * Carries a required cancel-all flag plus optional notification items and options, serialized by
 * TRNotificationSerializer.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

@Serializable(with = TRNotificationSerializer::class)
data class TRNotification(
    val cancelAll: Boolean,
    val notificationItems: List<TRNotificationItem>? = null,
    val options: NotificationData? = null
)
