/*
 * Checks that app lifecycle and memory pressure reach the page as scripts. The
 * InitializationProvider is set up first so the startup initializers declared in the manifest run
 * before the SDK starts; starting an activity puts the app in the foreground and stopping it moves
 * the app to the background. Of the two trim levels sent, only the critical one produces
 * outOfMemoryWarning, and only once.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleTest : PageTestBase() {

    @Test
    fun foregroundBackgroundAndCriticalMemoryAreToldToThePage() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val page = initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("foreground") { "appDidBecomeActive()" in page.scripts }
        assertTrue(MinoLin.appInForeground)

        activity.pause().stop()
        // Advances the looper clock by a second so any delayed stop dispatch runs before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("background") { "appDidEnterBackground()" in page.scripts }
        assertFalse(MinoLin.appInForeground)

        // RUNNING_LOW is sent as well, and the count of 1 below shows it adds no warning of its
        // own.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        waitFor("memory warning") { "outOfMemoryWarning()" in page.scripts }
        assertTrue(page.scripts.count { it == "outOfMemoryWarning()" } == 1)
    }
}
