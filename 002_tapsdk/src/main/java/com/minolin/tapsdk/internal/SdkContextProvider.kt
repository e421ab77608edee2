/*
 * Constructing it stores the context's application context, not the passed context itself, in
 * MinoLin.application.
 */
package com.minolin.tapsdk.internal

import android.content.Context
import com.minolin.tapsdk.MinoLin

class SdkContextProvider(context: Context) {
    init {
        MinoLin.application = context.applicationContext
    }
}
