/*
 * Stores and reads one boolean flag in a private shared-preferences file whose name equals its
 * key.
 */
package com.minolin.tapsdk.storage

import android.content.Context

object PreferenceManager {

    private const val USE_HOTH_KEY = "tap-rewards-load-hoth-environment"

    // Will return false if exception is thrown
    fun getUseHothLegacyPrefs(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences(USE_HOTH_KEY, Context.MODE_PRIVATE)
            // Also yields false when the flag was never saved.
            prefs.getBoolean(USE_HOTH_KEY, false)
        } catch (exception: Throwable) {
            false
        }
    }

    /**
     * Unlike the getter, this lets exceptions reach the caller.
     */
    fun saveUseHothLegacyPrefs(context: Context, useHoth: Boolean) {
        val prefs = context.getSharedPreferences(USE_HOTH_KEY, Context.MODE_PRIVATE)
        val edit = prefs.edit()
        edit.putBoolean(USE_HOTH_KEY, useHoth)
        // apply writes to disk asynchronously, while later reads already see the new value.
        edit.apply()
    }

}
