package com.minolin.tapsdk.utils

import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.state.SdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
object TRHelper {
    private val jobMap: HashMap<String,Job> = HashMap()

    /**
     * Waits until orca can respond, polling every 100 ms for at most [timeoutInMillis].
     * Returns right away when the device is offline.
     */
    private suspend fun waitUntilOrcaCanRespond() {
        val timeoutInMillis = 20000
        val timeIntervalInMillis = 100
        var millisRemainingToTimeout = timeoutInMillis

        // Connectivity is checked once before polling; with no application set the device counts
        // as online. When offline the loop is skipped entirely.
        val hasInternetConnection = MinoLin.application?.let { app ->
            ConnectionUtils.isOnline(app)
        } ?: true

        // At most 200 polls of 100 ms each (20000 / 100).
        while (millisRemainingToTimeout > 0 && !MinoLin.orcaCanRespond && hasInternetConnection) {
            delay(timeIntervalInMillis.toLong())
            millisRemainingToTimeout -= timeIntervalInMillis
        }

        LogUtils.internal("TRLog", "orcaCanRespond: ${MinoLin.orcaCanRespond}. $millisRemainingToTimeout millis was remaining to wait.")
    }

    /**
     * Keeps at most one job per jobName: an active job with the same name is cancelled first, so
     * only the latest task for a name runs. The task is dropped, not queued, if orca cannot
     * respond within the wait.
     */
    internal fun executeOrcaReadyTask(jobName: String, orcaReadyTask: () -> Unit) {
        synchronized(this) {
            var job: Job? = jobMap[jobName]
            job?.let {
                if(it.isActive) {
                    it.cancel()
                    LogUtils.internal("TRLog", "job: [${it}] -> ${jobName} was cancelled; replaced by new job. orcaCanRespond: ${MinoLin.orcaCanRespond}")
                }
                jobMap.remove(jobName)
            }

            // Runs the task concurrently on the IO dispatcher.
            job = CoroutineScope(Dispatchers.IO).launch {
                try {
                    waitUntilOrcaCanRespond()
                    LogUtils.internal("TRLog", "job: [${job}] -> $jobName waited for orca. orcaCanRespond: ${MinoLin.orcaCanRespond}")

                    // After a timeout or an offline skip, this is still false and the task is not
                    // run.
                    if(MinoLin.orcaCanRespond) { // The task only runs when orca can respond.
                        orcaReadyTask()
                    }

                    LogUtils.internal("TRLog", "job: [${job}] -> ${jobName} completed. orcaCanRespond: ${MinoLin.orcaCanRespond}")
                } catch (throwable: Throwable) {
                    RemoteEventLogger.postEvent(TapConstants.REMOTE_LOG_LEVEL, "MinoLin.executeOrcaReadyTask", "job: [${jobName}] exception. sdkState: [${MinoLin.sdkStateHolder.getState()}]", throwable)
                }
                // Takes the same lock as executeOrcaReadyTask, so this removal cannot interleave
                // with a registration in progress. A cancelled job leaves the entry of the job
                // that replaced it in place.
                synchronized(this@TRHelper) {
                    if (jobMap[jobName] === job) jobMap.remove(jobName)
                    LogUtils.internal("TRLog", "job:[${job}] -> $jobName removed from cache. orcaCanRespond: ${MinoLin.orcaCanRespond}")
                }
            }

            // The put happens while the lock is held, so the job's own removal, which needs the
            // same lock, always runs after it, even if the job finishes at once.
            jobMap[jobName] = job
            LogUtils.internal("TRLog", "running job:[${job}] -> $jobName orcaCanRespond: ${MinoLin.orcaCanRespond}")
        }
    }

    /**
     * Returns after at most 200 polls (about 20 s) without raising anything, so callers must check
     * the state again themselves.
     */
    internal suspend fun waitWhileInitializing() {
        val timeoutInMillis = 20000 // Upper bound so the caller is not blocked indefinitely.
        val timeIntervalInMillis = 100
        var millisRemainingToTimeout = timeoutInMillis

        // Polls until the SDK leaves the initializing state or the timeout is reached.
        while (millisRemainingToTimeout > 0 && MinoLin.sdkStateHolder.getState() == SdkState.initializing) {
            delay(timeIntervalInMillis.toLong())
            millisRemainingToTimeout -= timeIntervalInMillis
        }

        LogUtils.internal("TRLog", "initialized: $millisRemainingToTimeout millis was remaining to wait.")
    }
}
