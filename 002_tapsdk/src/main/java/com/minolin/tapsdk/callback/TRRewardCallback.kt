package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRReward

/**
 * Receives the rewards that the page reports for the user.
 */
fun interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}
