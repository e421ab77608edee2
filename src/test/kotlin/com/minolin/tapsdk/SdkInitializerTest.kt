/*
 * Checks that the App Startup provider in the merged manifest declares SdkInitializer, then runs
 * that initializer directly and checks that it stores the application in MinoLin.application.
 */
package com.minolin.tapsdk

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import com.minolin.tapsdk.internal.SdkInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** App Startup keeps its components once per process, so this test runs the initializer it declares itself. */
@RunWith(RobolectricTestRunner::class)
class SdkInitializerTest {

    @Test
    fun appStartupDeclaresTheInitializerThatStoresTheApplicationContext() {
        val app = RuntimeEnvironment.getApplication()
        // App Startup lists each initializer as provider meta-data keyed by its class name, with
        // the value "androidx.startup". Without GET_META_DATA, metaData is not filled in.
        val provider = app.packageManager.getProviderInfo(
            ComponentName(app, InitializationProvider::class.java), PackageManager.GET_META_DATA
        )
        assertEquals("androidx.startup", provider.metaData.getString(SdkInitializer::class.java.name))

        // The field is cleared first, so assertSame can pass only if create() sets it itself.
        MinoLin.application = null
        SdkInitializer().create(app)
        assertSame(app, MinoLin.application)
    }
}
