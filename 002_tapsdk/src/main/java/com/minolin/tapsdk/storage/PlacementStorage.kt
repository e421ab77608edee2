/*
 * Keeps an in-memory set of placements that is filled from decoded JSON and queried by tag.
 * getPlacementByTag never returns null, because an unknown tag yields an error placement with code
 * 2000.
 */
package com.minolin.tapsdk.storage

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json

@InternalSerializationApi
object PlacementStorage {

    private val placements = mutableSetOf<TRPlacement>()
    /**
     * Unknown JSON keys are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun errorPlacement(tag: String): TRPlacement = TRPlacement(
        "error-placement",
        TRError(2000, "Invalid placement tag: $tag")
    )

    /**
     * Malformed JSON makes decodeFromString throw, and nothing is stored until add is called.
     */
    fun decode(placementJson: String): TRPlacement {
        return json.decodeFromString(TRPlacement.serializer(), placementJson)
    }

    fun add(placement: TRPlacement) {
        // Removing by tag first keeps one entry per tag. The set itself compares whole objects,
        // not tags.
        placements.removeAll { it.tag == placement.tag }
        placements.add(placement)
    }

    fun remove(placement: TRPlacement) {
        placements.removeAll { it.tag == placement.tag }
    }

    fun getPlacementByTag(tag: String): TRPlacement {
        return placements.firstOrNull { it.tag == tag } ?: errorPlacement(tag)
    }

    fun getPlacementByTagOrNull(tag: String): TRPlacement? {
        return placements.firstOrNull { it.tag == tag }
    }
}
