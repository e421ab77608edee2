/*
 * Immutable pair of a prompt flag and a reprompt interval in seconds. A deserialization
 * constructor checks a seen-fields bitmask before storing both values. equals and hashCode compare
 * both fields.
 */
package com.minolin.tapsdk.internal.models;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class NotificationData {
    public final boolean canPrompt;
    public final long repromptIntervalSeconds;

    public NotificationData(int seenFields, boolean canPrompt, long repromptIntervalSeconds) {
        // Both fields are required when deserializing
        if (3 != (seenFields & 3)) {
            // Reached when either low bit is clear; for example, seenFields 1 gives 1 & 3 = 1, so
            // the call throws and no object is built.
            PluginExceptionsKt.throwMissingFieldException(seenFields, 3, TRNotificationOptionsSerializer.descriptor);
        }
        this.canPrompt = canPrompt;
        this.repromptIntervalSeconds = repromptIntervalSeconds;
    }

    public String toString() {
        return "TRNotificationOptions(canPrompt=" + this.canPrompt + ", repromptIntervalSeconds=" + this.repromptIntervalSeconds + ')';
    }

    public int hashCode() {
        int result = this.canPrompt ? 1 : 0;
        // Example: canPrompt true and 60 seconds give 1 * 31 + 60 = 91.
        return result * 31 + Long.hashCode(this.repromptIntervalSeconds);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NotificationData)) {
            return false;
        } else {
            com.minolin.tapsdk.internal.models.NotificationData that = (com.minolin.tapsdk.internal.models.NotificationData)other;
            if (this.canPrompt != that.canPrompt) {
                return false;
            } else {
                return this.repromptIntervalSeconds == that.repromptIntervalSeconds;
            }
        }
    }
}
