/*
 * Json configuration block that makes decoding skip keys the target class lacks.
 */
package com.minolin.tapsdk

import kotlinx.serialization.json.JsonBuilder

internal object JsonBuilderLambda : Function1<JsonBuilder, Unit> {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.ignoreUnknownKeys = true
    }
}
