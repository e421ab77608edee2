package com.minolin.tapsdk.internal

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner

/** Registers the application and process lifecycle observers. */
internal class RegisterLifecycleObserversAction(private val context: Context?) : () -> Unit {
    override fun invoke() {
        // With a null context the cast throws and is swallowed here.
        try {
            (context?.applicationContext as Application).registerComponentCallbacks(SdkCore.appLifecycleObserver)
        } catch (ex: Throwable) {
            // Registration is best effort; a failure is ignored.
        }

        // Kept in its own try so a failure above does not skip the process observer.
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(SdkCore.appLifecycleObserver)
        } catch (ex: Throwable) {
            // Registration is best effort; a failure is ignored.
        }
    }
}
