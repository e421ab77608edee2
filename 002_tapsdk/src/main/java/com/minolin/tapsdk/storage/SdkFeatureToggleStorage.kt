/*
 * Holds process-wide feature toggles by name, starting with RETRY_CALLBACK_ON_RESTART enabled.
 * JSON lists are decoded separately and applied one toggle at a time through update. isEnabled
 * reports false for any name never stored.
 */
package com.minolin.tapsdk.storage

import com.minolin.tapsdk.models.configuration.TRSdkFeatureToggle
import com.minolin.tapsdk.utils.LogUtils

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object SdkFeatureToggleStorage {
    private val toggles: MutableSet<TRSdkFeatureToggle> = mutableSetOf(
        TRSdkFeatureToggle(SdkToggles.RETRY_CALLBACK_ON_RESTART, true)
    )
    private val json = Json { ignoreUnknownKeys = true }
    private const val LOG_TAG = "SdkFeatureToggles"

    /**
     * Only returns the list, so each item must pass through update to take effect.
     */
    fun decode(toggleJson: String): List<TRSdkFeatureToggle> {
        return json.decodeFromString(
            ListSerializer(TRSdkFeatureToggle.serializer()), toggleJson
        )
    }

    fun update(toggle: TRSdkFeatureToggle) {
        LogUtils.internal(LOG_TAG, "Updating toggle: $toggle")
        val existingToggle = toggles.find { it.name == toggle.name }
        if (existingToggle != null) {
            // Mutating the stored object keeps one entry per name instead of adding a duplicate.
            existingToggle.isEnabled = toggle.isEnabled
        } else {
            toggles.add(toggle)
        }
    }

    fun isEnabled(name: String): Boolean {
        return toggles.find { it.name == name }?.isEnabled ?: false
    }
}
