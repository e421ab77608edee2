package com.minolin.tapsdk

/**
 * Same forwarding as ConfigureLambda1, but as a separate singleton with identical behaviour.
 */
internal object ConfigureLambda2 : Function1<String, Unit> {
    override fun invoke(configuration: String) {
        MinoLin.presentationCallback(configuration)
    }
}
