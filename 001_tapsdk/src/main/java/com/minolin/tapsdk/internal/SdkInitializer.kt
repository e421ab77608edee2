/*
 * androidx.startup Initializer that builds an SdkInitComponent from the given context and declares
 * no dependency initializers.
 */
package com.minolin.tapsdk.internal

import android.content.Context

import androidx.startup.Initializer

internal class SdkInitializer : Initializer<SdkInitComponent> {
    override fun create(context: Context): SdkInitComponent = SdkInitComponent(context)
    override fun dependencies() : List<Class<out Initializer<*>>> = emptyList()
}
