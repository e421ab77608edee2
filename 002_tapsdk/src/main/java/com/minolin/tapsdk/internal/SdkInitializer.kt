/*
 * AndroidX Startup initializer whose create builds an SdkContextProvider; it declares no
 * dependencies, so no other initializer must run first.
 */
package com.minolin.tapsdk.internal

import android.content.Context
import androidx.startup.Initializer

class SdkInitializer : Initializer<SdkContextProvider> {
    override fun create(context: Context): SdkContextProvider =
        SdkContextProvider(context)
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
