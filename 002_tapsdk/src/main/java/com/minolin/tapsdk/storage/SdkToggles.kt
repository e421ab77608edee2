package com.minolin.tapsdk.storage

/**
 * These names are matched against toggle names in SdkFeatureToggleStorage.
 */
object SdkToggles {

    // Retry the last callback on restart
    const val RETRY_CALLBACK_ON_RESTART = "retry_last_callback_on_restart"

}
