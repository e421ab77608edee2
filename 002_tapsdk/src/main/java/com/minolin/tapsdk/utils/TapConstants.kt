/*
 * Gathers constants shared across the SDK: a log tag, call strings ending in "()", category and
 * detail names for remote logs about orca revival, two timer labels, a remote log level and
 * callback names.
 */
package com.minolin.tapsdk.utils

object TapConstants {
    /**
     * Same text as the tag literal that TRHelper passes to LogUtils.internal.
     */
    const val LOG_TAG: String = "TRLog"

    const val CLOSE_DIALOG: String = "closeDialog()"
    const val CLOSE_SURVEY_WALL: String = "closeSurveyWall()"
    const val ABANDON_SURVEY: String = "abandonSurvey()"

    const val LOG_CAT_ORCA_REVIVE: String = "orca_revive"
    const val LOG_DET_ORCA_REVIVE_ATTEMPT: String = "revive_attempt"
    const val LOG_DET_ORCA_REVIVE_FAIL: String = "revive_failure"
    const val LOG_DET_ORCA_REVIVE_SUCCESS: String = "revive_success"

    const val INITIALIZATION_TIMER = "initializationTimer"
    const val RESTART_TIMER = "restartTimer"

    /**
     * Level passed to RemoteEventLogger.postEvent for the remote events of this SDK.
     */
    const val REMOTE_LOG_LEVEL = 4

    object Callbacks {
        const val REWARD = "reward"
        const val QQ_DATA = "qq_data"
    }
}
