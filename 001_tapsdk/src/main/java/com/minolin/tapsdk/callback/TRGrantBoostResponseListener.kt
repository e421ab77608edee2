/*
 * Single-method callback that receives a TRGrantBoostResponse; as a fun interface, a lambda can
 * implement it.
 */
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRGrantBoostResponse

fun interface TRGrantBoostResponseListener {
    fun onGrantBoostResponse(grantBoostResponse: TRGrantBoostResponse)
}
