package com.minolin.tapsdk.internal.storage

import com.minolin.tapsdk.internal.models.configuration.TRSdkFeatureToggle
import kotlinx.serialization.json.Json

object FeatureFlags {

  /**
   * Defaults. Lookups go by name only, so each name should appear once in the set.
   */
  val toggles = mutableSetOf(
    TRSdkFeatureToggle("retry_last_callback_on_restart", true),
    TRSdkFeatureToggle("portrait_lock", false),
    TRSdkFeatureToggle("active_survey_notification", false)
  )
  val json = Json { ignoreUnknownKeys = true }

  /**
   * Keeps one entry per name: a known name changes in place instead of adding a duplicate.
   */
  fun updateToggle(toggle: TRSdkFeatureToggle) {
    val existingToggle = toggles.find { it.name == toggle.name }
    if (existingToggle != null) {
      // Update the existing toggle (since TRSdkFeatureToggle has var properties)
      existingToggle.isEnabled = toggle.isEnabled
    } else {
      // Add a new toggle if it doesn't exist
      toggles.add(toggle)
    }
  }

  fun isToggleEnabled(name: String): Boolean {
    // A name that was never added reads as disabled.
    return toggles.find { it.name == name }?.isEnabled ?: false
  }
}
