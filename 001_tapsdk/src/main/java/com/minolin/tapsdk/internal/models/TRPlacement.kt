/*
 * Carries the result for one placement: a tag, an error, an offer and placement details, all
 * nullable and defaulting to null, so any subset of them decodes through kotlinx.serialization.
 * Equality and hashing run over all four fields.
 */
package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacementDetails
import kotlinx.serialization.Serializable

@Serializable
class TRPlacement(
    val tag: String? = null,
    val error: TRError? = null,
    val offer: TROffer? = null,
    val placementDetails: TRPlacementDetails? = null
) {
    override fun toString(): String {
        return "TRPlacement(tag=$tag, error=$error, offer=$offer, placementDetails=$placementDetails)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TRPlacement) return false

        if (tag != other.tag) return false
        if (error != other.error) return false
        if (offer != other.offer) return false
        if (placementDetails != other.placementDetails) return false

        return true
    }

    override fun hashCode(): Int {
        var result = tag?.hashCode() ?: 0
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (offer?.hashCode() ?: 0)
        result = 31 * result + (placementDetails?.hashCode() ?: 0)
        return result
    }

    /**
     * Builds an error result with the fixed tag "error-placement" and null offer and details, so
     * two such placements compare equal whenever their errors do.
     */
    constructor(error: TRError) : this("error-placement", error)

    companion object
}
