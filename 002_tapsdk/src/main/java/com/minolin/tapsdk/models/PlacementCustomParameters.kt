/*
 * Collects up to five key/value placement parameters and turns them into a JSONObject. Each
 * parameter is built through the nested Builder, which checks its key and value before
 * construction. addParameter enforces the count limit, and fromMap applies both checks to a whole
 * map. toJson goes through the private toMap, so when a key is added twice the value added last
 * wins.
 */
package com.minolin.tapsdk.models

import java.io.Serializable
import org.json.JSONObject

class PlacementCustomParameters : Serializable {
    private fun toMap(): HashMap<String, String> {
        val returnMap = HashMap<String, String>()
        for (parameter in parameterList) {
            returnMap[parameter.key] = parameter.value
        }
        return returnMap
    }

    fun addParameter(parameter: PlacementParameter) {
        // The size is checked before adding, so the sixth call throws and the list stays at five
        // entries.
        if (parameterList.size < MAX_PASS_VALUES) {
            parameterList.add(parameter)
        } else {
            throw PlacementCustomParametersException(
                String.format("Maximum number of parameters exceeded (%d)", MAX_PASS_VALUES)
            )
        }
    }

    /**
     * Initialized at construction, so the methods declared above can use it.
     */
    private val parameterList: MutableList<PlacementParameter> = ArrayList()
    fun toJson(): JSONObject {
        return JSONObject(toMap())
    }

    /**
     * Builds and returns a new instance and leaves the receiver unchanged; a map of six entries is
     * rejected before any parameter is built.
     */
    fun fromMap(map: Map<String, String>): PlacementCustomParameters {
        if (map.size <= MAX_PASS_VALUES) {
            val returnValue = PlacementCustomParameters()
            for ((key, value) in map) {
                returnValue.addParameter(
                    PlacementParameter.Builder()
                        .key(key)
                        .value(value)
                        .build()
                )
            }
            return returnValue
        } else {
            throw PlacementCustomParametersException(
                String.format("The maximum number of parameters is %d", MAX_PASS_VALUES)
            )
        }
    }

    class PlacementCustomParametersException(message: String) : Exception(message)

    data class PlacementParameter(val key: String, val value: String) {
        class Builder {
            private var key: String? = null
            private var value: String? = null
            fun key(key: String): Builder {
                this.key = key
                return this
            }

            fun value(value: String): Builder {
                this.value = value
                return this
            }

            private fun validatePlacementPassValues() {
                if (key == null) {
                    throw PlacementCustomParametersException(
                        "The parameter key can't be null"
                    )
                } else {
                    // A key of length zero is rejected, while a key of only spaces passes.
                    if (key!!.isEmpty()) {
                        throw PlacementCustomParametersException(
                            "The parameter key size can't be zero"
                        )
                    }
                }
                if (value != null) {
                    // A value of length 256 passes and one of 257 throws.
                    if (value!!.length > MAX_VALUE_LENGTH) {
                        throw PlacementCustomParametersException(
                            String.format(
                                "The parameter value length should be less than %d characters",
                                MAX_VALUE_LENGTH
                            )
                        )
                    }
                } else {
                    throw PlacementCustomParametersException(
                        "The parameter value can't be null"
                    )
                }
            }

            fun build(): PlacementParameter {
                // Validation runs first, so neither !! below can meet a null field.
                validatePlacementPassValues()
                return PlacementParameter(key!!, value!!)
            }
        }
    }

    companion object {
        /**
         * The Builder uses this limit for value length, and addParameter and fromMap use the count
         * limit below.
         */
        const val MAX_VALUE_LENGTH = 256
        const val MAX_PASS_VALUES = 5
    }
}
