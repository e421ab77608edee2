package com.minolin.tapsdk.models

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonPrimitive

/**
 * The wire form is the int code and the in-memory form is the constant name, e.g. 3 ↔
 * "FULL_PAYOUT". A code without a constant is kept as its number, e.g. "7".
 */
object PayoutEventTypeSerializer : JsonTransformingSerializer<String>(String.serializer()) {
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val value = element.jsonPrimitive.int
        val payoutType = PayoutTypes.fromInt(value)
        return JsonPrimitive(payoutType?.name ?: value.toString())
    }

    override fun transformSerialize(element: JsonElement): JsonElement {
        val name = element.jsonPrimitive.content.uppercase()
        // Unknown names make valueOf throw IllegalArgumentException.
        val payoutType = PayoutTypes.valueOf(name)
        return JsonPrimitive(payoutType.value)
    }
}
