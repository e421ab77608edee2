package com.minolin.tapsdk.internal.webview

/**
 * Lenient JSON settings: unknown keys are ignored.
 */
internal object JsonSettings : (kotlinx.serialization.json.JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: kotlinx.serialization.json.JsonBuilder) {
        jsonBuilder.apply {
            // Payloads with extra fields still decode instead of failing.
            ignoreUnknownKeys = true
        }
    }
}
