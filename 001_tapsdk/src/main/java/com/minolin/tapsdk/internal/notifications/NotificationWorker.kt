/*
 * Runs as a WorkManager job that turns a JSON-encoded notification item carried in the work's tags
 * into a posted Android notification. If the SDK core is neither initialized nor initializing, it
 * starts a storage sync on the IO dispatcher and blocks this worker thread on a lock object that
 * is also handed to the sync's WorkCompletionCallback. It then decodes the item, asks
 * NotificationConfig.shouldNotify, and posts a notification whose tap opens TRNotificationActivity
 * with the item re-encoded in its extras. Both normal exits return success, including when no item
 * tag is found and when posting throws.
 */
package com.minolin.tapsdk.internal.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapsdk.internal.SdkCore
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.state.SdkState
import com.minolin.tapsdk.internal.storage.StorageSyncTask
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // Object.wait must be called while holding this same monitor, so the wait below sits
        // inside synchronized(lock).
        val lock = Object()
        
            // When the SDK is not initialized, load its stored state first and wait up to 20 seconds
            val state = SdkCore.initState
            if (state.state != SdkState.initialized && state.state != SdkState.initializing) {
                CoroutineScope(Dispatchers.IO).launch {
                    StorageSyncTask.init(this@NotificationWorker.applicationContext, WorkCompletionCallback(this@NotificationWorker, lock))
                }
                // The wait ends after 20 seconds at the latest, or earlier if the lock is
                // notified.
                synchronized(lock) { lock.wait(20_000) }
            }
            
            // Decode the first tag that is not the work tag or the worker class name that WorkManager
            // adds as a tag itself
            val item = tags.firstOrNull { raw ->
                raw != "com.minolin.tapsdk.TR_Notification" && raw != NotificationWorker::class.java.name
            }?.let { jsonString ->
                NotificationConfig.json.decodeFromString(TRNotificationItem.serializer(), jsonString)
            }
            // With no decodable tag there is nothing to post, and returning success keeps
            // WorkManager from retrying.
            if (item == null) {
                return Result.success()
            }
            
            // Load image bitmap (optional)
            val context = applicationContext
            // The bitmap is fetched before the shouldNotify check, so it is loaded even when no
            // notification is posted.
            val bitmap: Bitmap? = NotificationConfig.loadBitmap(context, item.imageUrl)
            
            try {
                // Post only if the item passes the notification checks
                if (NotificationConfig.shouldNotify(context, item)) {
                    NotificationConfig.createNotificationChannel(context)
                    val intent = Intent(context, TRNotificationActivity::class.java)
                    val bundle = Bundle()
                    // TRNotificationActivity.onCreate reads this same "notificationItem" extra and
                    // decodes it back into a TRNotificationItem.
                    bundle.putString(
                        "notificationItem",
                        NotificationConfig.json.encodeToString(TRNotificationItem.serializer(), item)
                    )
                    intent.putExtras(bundle)
                    intent.flags = intent.flags + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    // The request code comes from hashing the current time string, so
                    // notifications posted at different moments get separate pending intents with
                    // their own extras.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        System.currentTimeMillis().toString().hashCode(),
                        intent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                    val builder = NotificationCompat.Builder(
                        context,
                        "com.minolin.tapsdk.offers_notification_channel_id"
                    ).setSmallIcon(R.drawable.ic_stat_local_offer)
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap)
                    }
                    builder.setContentTitle(item.title).setContentText(item.body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent).setAutoCancel(true)
                    val manager = NotificationManagerCompat.from(context)
                    // nextInt excludes the upper bound, so ids fall in 1 to 999998; the
                    // "TR_offers_tag_" prefix in the tag is what OfferNotificationCanceller
                    // matches to dismiss these notifications.
                    val notificationId = Random.nextInt(1, 999999)
                    manager.notify("com.minolin.tapsdk.TR_offers_tag_$notificationId", notificationId, builder.build())
                    NotificationConfig.logEvent(item, NotificationEvent.POSTED)
                }
            } catch (t: Throwable) {
                // Failures are only logged and the job still reports success.
                NotificationLogger.log("postOfferNotification $t")
            }

            return Result.success()
    }
}
