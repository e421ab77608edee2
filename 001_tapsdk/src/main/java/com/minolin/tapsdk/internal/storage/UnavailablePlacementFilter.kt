/*
 * A predicate that matches any placement whose tag equals the given placement's tag, the same test
 * PlacementMatcher uses.
 */
package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.TRPlacement

internal class UnavailablePlacementFilter(
    private val placement: TRPlacement
) : (TRPlacement) -> Boolean {
    override fun invoke(placementToCheck: TRPlacement): Boolean = placementToCheck.tag == placement.tag
}
