package com.minolin.tapsdk.internal.webview

/** Calls back into the owner with its current activity, if there is one. */
internal class DismissCoroutine(private val owner: NonActivityDialog) : () -> Unit {
    override fun invoke() {
        // If there is no current activity, nothing happens and onDestroy is not called.
        owner.getActivity()?.let { activity ->
            owner.onDestroy(activity)
        }
    }
}
