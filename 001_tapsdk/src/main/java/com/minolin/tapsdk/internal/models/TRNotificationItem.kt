/*
 * Describes a scheduled notification as a kotlinx-serializable value whose equals and hashCode
 * cover all nine fields. The first five strings and allowInApp have no defaults, so decoding fails
 * when any is missing, while placementTag, imageUrl and surveyId default to null. scheduledDate
 * stays a plain string and is not parsed here.
 */
package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

@Serializable
class TRNotificationItem(
    val identifier: String,
    val title: String,
    val body: String,
    val command: String,
    val scheduledDate: String,
    val placementTag: String? = null,
    var imageUrl: String? = null,
    val surveyId: String? = null,
    val allowInApp: Boolean
) {
    override fun toString(): String {
        return "TRNotificationItem(identifier=$identifier, title=$title, body=$body, command=$command, " +
            "scheduledDate=$scheduledDate, placementTag=$placementTag, imageUrl=$imageUrl, " +
            "surveyId=$surveyId, allowInApp=$allowInApp)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TRNotificationItem) return false

        if (identifier != other.identifier) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (command != other.command) return false
        if (scheduledDate != other.scheduledDate) return false
        if (placementTag != other.placementTag) return false
        if (imageUrl != other.imageUrl) return false
        if (surveyId != other.surveyId) return false
        if (allowInApp != other.allowInApp) return false

        return true
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + body.hashCode()
        result = 31 * result + command.hashCode()
        result = 31 * result + scheduledDate.hashCode()
        result = 31 * result + (placementTag?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (surveyId?.hashCode() ?: 0)
        // booleans contribute 1 or 0
        result = 31 * result + if (allowInApp) 1 else 0
        return result
    }

    companion object
}
