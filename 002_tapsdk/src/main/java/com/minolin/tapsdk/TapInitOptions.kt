/*
 * Optional user attributes for init, plus a flag to clear earlier ones.
 */
package com.minolin.tapsdk

data class TapInitOptions(
    val userAttributes: HashMap<String, Any>? = null,
    val clearPreviousAttributes: Boolean? = false
)
