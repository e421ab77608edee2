package com.minolin.tapsdk

/**
 * The presentation callback that MinoLin.configure gives a newly built TROrchestrator. Forwards
 * each configuration string unchanged to MinoLin.presentationCallback and keeps no state.
 */
internal object NewOrchestratorPresentationCallback : Function1<String, Unit> {
    override fun invoke(configuration: String) {
        MinoLin.presentationCallback(configuration)
    }
}
