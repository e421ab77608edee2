/*
 * Holds a decoded offer navigation message, and offerUrl stays null when the JSON has no offer_url
 * key.
 */
package com.minolin.tapsdk.internal.callback

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TROfferNavigationPayload(
    @SerialName("offer_url") val offerUrl: String? = null
)
