/*
 * A process-wide set of placements kept in insertion order, plus a lenient JSON parser that
 * ignores unknown keys.
 */
package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.utils.TapErrorCodes
import kotlinx.serialization.json.Json

internal object PlacementStorage {
    val placements = LinkedHashSet<TRPlacement>()
    internal val json = Json { ignoreUnknownKeys = true }


    /**
     * Returns the first placement with this tag. When none matches, it returns a new placement
     * built from an INVALID_TAG error instead of null.
     */
    fun findPlacement(tag: String): TRPlacement {
        return placements.find { it.tag == tag }  ?: run {
            return TRPlacement(TRError(TapErrorCodes.INVALID_TAG.code, "Invalid placement tag: $tag"))
        }
    }
}
