/*
 * Replaces the orchestrator's reward callback, then notifies it whether one is now set.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRRewardCallback

internal class SetRewardCallbackLambda(private val rewardCallback: TRRewardCallback?) : Function0<Unit> {
    override fun invoke() {
        MinoLin.orchestrator?.resetRewardCallback(rewardCallback)
        MinoLin.orchestrator?.notifyRewardCallbackAvailability(rewardCallback)
    }
}
