package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

/**
 * Receives the SDK's errors; a fun interface, so a Kotlin lambda can be passed.
 */
fun interface TRErrorCallback {
    fun onMinoLinDidError(error: TRError)
}
