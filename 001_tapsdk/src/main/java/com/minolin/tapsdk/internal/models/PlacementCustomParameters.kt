/*
 * Collects up to five key/value placement parameters and turns them into a JSONObject of strings.
 * addParameter enforces the count limit on one instance, while fromMap validates a whole map and
 * builds a fresh instance through addParameter, leaving the receiver untouched.
 */
package com.minolin.tapsdk.internal.models

import org.json.JSONObject
import java.io.Serializable

class PlacementCustomParameters : Serializable {

    private val parameterList = ArrayList<PlacementParameter>()

    @Throws(PlacementCustomParametersException::class)
    fun addParameter(parameter: PlacementParameter) {
        // Only the count is checked here: with five parameters stored, a sixth call throws and the
        // list keeps its five.
        if (parameterList.size < MAX_PASS_VALUES) {
            parameterList.add(parameter)
        } else {
            throw PlacementCustomParametersException(
                String.format(
                    "Maximum number of parameters exceeded (%d)",
                    MAX_PASS_VALUES
                )
            )
        }
    }

    fun toJson() = JSONObject(toMap())

    /**
     * Keys are not unique in the list; if two parameters share a key, the later one's value
     * overwrites the earlier in the map and the JSON.
     */
    private fun toMap() = hashMapOf<String, String>().apply {
        parameterList.forEach {
            put(it.key, it.value)
        }
    }

    @Throws(PlacementCustomParametersException::class)
    fun fromMap(map: Map<String, String>): PlacementCustomParameters {
        // Checking size first rejects a six-entry map before any entry is examined; a map that
        // passes holds at most five entries, so addParameter below cannot reach its limit.
        if (map.size > MAX_PASS_VALUES)
            throw PlacementCustomParametersException(
                String.format(
                    "The maximum number of parameters is %d",
                    MAX_PASS_VALUES
                )
            )

        val placementCustomParameters = PlacementCustomParameters()
        val iterator: Iterator<*> = map.entries.iterator()
        while (iterator.hasNext()) {
            val (key, value) = iterator.next() as Map.Entry<String, String>
            when (key) {
                null -> throw PlacementCustomParametersException("The parameter key can't be null")
                "" -> throw PlacementCustomParametersException("The parameter key size can't be zero")
            }
            when (value) {
                null -> throw PlacementCustomParametersException("The parameter value can't be null")
            }
            // A value of exactly 256 characters passes; 257 throws.
            if (value.length > MAX_VALUE_LENGTH) {
                throw PlacementCustomParametersException("The parameter value length should be less than $MAX_VALUE_LENGTH characters")
            }
            placementCustomParameters.addParameter(PlacementParameter(key, value))
        }
        return placementCustomParameters
    }


    companion object {
        const val MAX_PASS_VALUES = 5
        const val MAX_VALUE_LENGTH = 256
    }

    class PlacementCustomParametersException(message: String) : Exception(message)
}
