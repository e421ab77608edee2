package com.minolin.tapsdk

import org.json.JSONObject

internal class SetUserIdentifierLambda(private val userIdentifier: String) : Function0<Unit> {
    override fun invoke() {
        // Without an orchestrator, the new identifier is dropped rather than queued. JSONObject.quote
        // keeps quotes or backslashes in the identifier inside the script's string literal.
        MinoLin.orchestrator?.evaluateJavascript("updateCurrentUser(${JSONObject.quote(userIdentifier)})")
    }
}
