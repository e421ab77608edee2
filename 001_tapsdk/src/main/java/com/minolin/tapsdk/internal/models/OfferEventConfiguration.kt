/*
 * Holds an optional pair of TRConfiguration values, one per screen orientation, decoded with
 * kotlinx.serialization; equality and hashing are by value over both fields.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

@Serializable
class OfferEventConfiguration(
    val portrait: TRConfiguration? = null,
    val landscape: TRConfiguration? = null
) {
    override fun toString(): String {
        return "OfferEventConfiguration(portrait=$portrait, landscape=$landscape)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OfferEventConfiguration) return false

        if (portrait != other.portrait) return false
        if (landscape != other.landscape) return false

        return true
    }

    override fun hashCode(): Int {
        // A null orientation hashes as 0, so with only landscape set the result is just
        // landscape's hash (31 * 0 + h).
        var result = portrait?.hashCode() ?: 0
        result = 31 * result + (landscape?.hashCode() ?: 0)
        return result
    }

    companion object
}
