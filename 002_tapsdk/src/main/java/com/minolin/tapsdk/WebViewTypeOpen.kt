package com.minolin.tapsdk

import com.minolin.tapsdk.internal.AdFormat

/**
 * The kind of web view that is open; its `value` goes to remote events.
 */
typealias WebViewTypeOpen = AdFormat
