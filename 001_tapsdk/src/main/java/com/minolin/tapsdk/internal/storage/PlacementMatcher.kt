/*
 * A predicate that matches a placement by tag alone, so any two placements with the same tag
 * match.
 */
package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.TRPlacement

internal class PlacementMatcher(
    private val placement: TRPlacement
) : (TRPlacement) -> Boolean {
    override fun invoke(item: TRPlacement): Boolean = item.tag == placement.tag
}
