/*
 * Pairs a string type with a QuickQuestionsDataPayload as a kotlinx-serializable message; neither
 * field has a default, so decoding fails unless both are present.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.QuickQuestionsDataPayload
import kotlinx.serialization.Serializable

@Serializable
class OnMinoLinDataReceived(
    val type: String,
    val payload: QuickQuestionsDataPayload
) {
    override fun toString(): String {
        return "OnMinoLinDataReceived(type=$type, payload=$payload)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnMinoLinDataReceived) return false

        // The type match is exact and case-sensitive; payload equality rests on
        // QuickQuestionsDataPayload's own equals.
        if (type != other.type) return false
        if (payload != other.payload) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + payload.hashCode()
        return result
    }
}
