/*
 * Replaces the orchestrator's quick question callback, then notifies it whether one is set.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRQQDataCallback

internal class SetQuickQuestionCallbackLambda(private val quickQuestionCallback: TRQQDataCallback?) : Function0<Unit> {
    override fun invoke() {
        MinoLin.orchestrator?.resetQQDataCallback(quickQuestionCallback)
        MinoLin.orchestrator?.notifyQQDataCallbackAvailability(quickQuestionCallback)
    }
}
