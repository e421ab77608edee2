package com.minolin.tapsdk

/**
 * The presentation callback that MinoLin.configure passes to an existing orchestrator's
 * resetCallbacks. Same forwarding as NewOrchestratorPresentationCallback, as a separate singleton.
 */
internal object ReusedOrchestratorPresentationCallback : Function1<String, Unit> {
    override fun invoke(configuration: String) {
        MinoLin.presentationCallback(configuration)
    }
}
