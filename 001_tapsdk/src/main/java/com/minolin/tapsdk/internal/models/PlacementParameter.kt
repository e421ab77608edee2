/*
 * Holds one string key and value for a placement; two instances are equal when both key and value
 * match, and hashCode combines them as 31 * key hash + value hash.
 */
package com.minolin.tapsdk.internal.models

class PlacementParameter(
    val key: String,
    val value: String
) {

    override fun toString(): String {
        return "PlacementParameter(key=$key, value=$value)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlacementParameter) return false

        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

}
