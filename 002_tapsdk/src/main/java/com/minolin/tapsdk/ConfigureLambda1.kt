package com.minolin.tapsdk

/**
 * Forwards each configuration string unchanged to MinoLin.presentationCallback and keeps no
 * state.
 */
internal object ConfigureLambda1 : Function1<String, Unit> {
    override fun invoke(configuration: String) {
        MinoLin.presentationCallback(configuration)
    }
}
