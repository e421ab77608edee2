/*
 * Serializable model visible only inside this module, holding one height; decoding fails if height
 * is missing.
 */
package com.minolin.tapsdk.models.configuration

import kotlinx.serialization.Serializable

@Serializable
internal data class DialogDimensions(
  val height: Float,
)
