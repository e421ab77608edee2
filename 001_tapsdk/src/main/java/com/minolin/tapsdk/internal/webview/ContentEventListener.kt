package com.minolin.tapsdk.internal.webview

import com.minolin.tapsdk.callback.TRContentCallback

/**
 * Wrapper for content callbacks.
 * Forwards content events to the orchestrator's content callback, if one is set.
 */
internal class ContentEventListener(private val orchestrator: WebViewController) : TRContentCallback {

    /**
     * If no content callback is set, the event is dropped. The callback set at event time receives
     * it.
     */
    override fun onMinoLinContentShown(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentShown(placementTag)
    }

    override fun onMinoLinContentDismissed(placementTag: String) {
        orchestrator.contentCallback?.onMinoLinContentDismissed(placementTag)
    }
}
