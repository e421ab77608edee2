/*
 * Forwards every initialization argument unchanged to MinoLin.initializeOnMainThread, and does no
 * suspending work of its own.
 */
package com.minolin.tapsdk

import android.content.Context
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

internal suspend fun initializeCoroutine(
    apiToken: String,
    userIdentifier: String,
    context: Context,
    rewardCallback: TRRewardCallback?,
    errorCallback: TRErrorCallback,
    sdkReadyCallback: TRSdkReadyCallback,
    qqDataCallback: TRQQDataCallback?,
    optionsInitOptions: TapInitOptions?
) {
    // Only the caller's application context is passed on, not the Context object it supplied.
    MinoLin.initializeOnMainThread(apiToken, userIdentifier, context.applicationContext, rewardCallback, errorCallback, sdkReadyCallback,
        qqDataCallback, optionsInitOptions)
}
