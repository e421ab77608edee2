/*
 * Runs named one-shot countdowns. startTimer launches one IO coroutine per label, waits
 * durationSeconds one-second delays and then runs the action, keeping its Job in a map so that
 * stopTimer can cancel it. Both methods lock on the object.
 */
package com.minolin.tapsdk.utils

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TimerUtil {
    private const val TAG: String = "TimerUtil"

    private val timers: HashMap<String, Job> = hashMapOf()

    fun startTimer(label: String, durationSeconds: Int, timeoutAction: () -> Unit) {
        synchronized(this) {
            // Starting a label that is already running cancels the old countdown, so only the
            // newest one fires.
            timers[label]?.cancel()

            var currentTime: Int = 0

            timers[label] = CoroutineScope(Dispatchers.IO).launch {
                try {
                    LogUtils.internal(TAG, "starting $label ..")
                    // If durationSeconds is 0 or negative, repeat runs no times and the action
                    // fires at once; 3 gives about three seconds.
                    repeat(durationSeconds) { delay(1000); currentTime++ } //every second

                    timeoutAction() // trigger the timeout!
                } catch (throwable: Throwable) {
                    // stopTimer's cancellation is expected; a failing timeout action is reported.
                    if (throwable !is CancellationException) RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "TimerUtil.$label", "timeout action failed", throwable)
                }
            }
        }
    }

    fun stopTimer(label: String) {
       synchronized(this) {
           // Cancelling before the action runs prevents it from running; the map entry stays in
           // place.
           timers[label]?.cancel()
       }
    }
}
