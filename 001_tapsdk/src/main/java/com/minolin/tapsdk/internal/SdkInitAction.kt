/*
 * Captures the init arguments so that initialization can run later as a plain function value.
 * Invoking it passes them unchanged to SdkCore.initializeSdk, except that the context is replaced
 * by its application context.
 */
package com.minolin.tapsdk.internal

import android.content.Context
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

/** Holds the init configuration and initializes the SDK with the application context. */
internal class SdkInitAction(
    private val apiKey: String,
    private val userId: String,
    private val context: Context,
    private val rewardCallback: TRRewardCallback,
    private val errorCallback: TRErrorCallback,
    private val sdkReadyCallback: TRSdkReadyCallback,
    private val qqDataCallback: TRQQDataCallback,
    private val options: TapInitOptions,
) : () -> Unit {
    override fun invoke() {
        // Only the application context is forwarded, never the context object given to the
        // constructor.
        SdkCore.initializeSdk(
            apiKey, userId, context.applicationContext, rewardCallback, errorCallback, sdkReadyCallback, qqDataCallback, options,
        )
    }
}
