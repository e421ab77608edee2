/*
 * Reads the Play services app set ID, waiting briefly, and returns null on any failure.
 */
package com.minolin.tapsdk.utils

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

object AppIdUtil {

    /**
     * Retrieve the app AppId.
     *
     * @param context: Refers the application context
     *
     */
    internal fun getAppId(context: Context): String? {
        return try {
            val task = AppSet.getClient(context).appSetIdInfo
            // Blocks up to 250 ms; a timeout, or a call from the main thread, throws and yields
            // null.
            Tasks.await(task, 250, TimeUnit.MILLISECONDS)
            task.result?.id
        } catch (t: Throwable) {
            return null
        }
    }
}
