/*
 * Delivers a list of rewards to the bridge's optional reward callback when invoked, catching and
 * logging whatever the callback throws.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.Logger

internal class NotifyRewardsReceived(
    private val owner: JavaScriptBridge,
    private val rewards: ArrayList<*>,
) {

    operator fun invoke() {
        try {
            owner.rewardCallback?.onMinoLinDidReceiveRewards(rewards)
        } catch (e: Throwable) {
            Logger.logError(
                logMessageLabel,
                "Publisher implementation failed: ",
                e,
            )
        }
    }

    private companion object {
        const val logMessageLabel = "TRJSInterface.onMinoLinDidReceiveRewards"
    }
}
