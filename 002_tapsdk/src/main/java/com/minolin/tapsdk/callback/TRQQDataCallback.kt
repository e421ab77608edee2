package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.QQPayload

/**
 * Receives the payload of quick-question data sent by the page.
 */
fun interface TRQQDataCallback {
    fun onQuickQuestionDataReceived(payload: QQPayload)
}
