package com.minolin.tapsdk

internal class SetUserIdentifierLambda(private val userIdentifier: String) : Function0<Unit> {
    override fun invoke() {
        // Without an orchestrator, the new identifier is dropped rather than queued.
        MinoLin.orchestrator?.evaluateJavascript("updateCurrentUser('$userIdentifier')")
    }
}
