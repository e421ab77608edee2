/*
 * A started, unbindable service. It reads a "command" string extra and, for each known command,
 * reads that command's extras with their defaults: 5 for "seconds", false for the boolean flags. A
 * null intent, a missing command or an unknown one falls through to the base Service's
 * onStartCommand result.
 */
package com.minolin.tapsdk.internal.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.minolin.tapsdk.MinoLin

class InternalService : Service() {
    /**
     * Returning null means a bindService call gets no binder. The message prints the action and
     * the command and placement extras, and any that are absent appear as null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        val message = "onBind intent.action: ${intent?.action} ${intent?.getStringExtra("command")} ${intent?.getStringExtra(
            "placement")}"
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = "onStartCommand intent.action: ${intent?.action} ${intent?.getStringExtra("command")} ${intent?.getStringExtra(
            "placement")}"
        // This is null when the intent is null or has no command extra, and then no branch below
        // matches.
        val command = intent?.getStringExtra("command")
        if (intent != null) {
            when (command) {
                "kill_orca" -> {
                    val userIdentifier = MinoLin.userIdentifier
                    val seconds = intent.getIntExtra("seconds", 5)
                    val doSetWebViewToNull = intent.getBooleanExtra("doSetWebViewToNull", false)
                    val doCrashWebView = intent.getBooleanExtra("doCrashWebView", false)
                }

                "send_test_notification" -> {
                    val userIdentifier = MinoLin.userIdentifier
                    // A missing placement becomes the empty string, while notification_command and
                    // survey_id stay nullable.
                    val placement = intent.getStringExtra("placement") ?: ""
                    val secondsToWaitInBackground = intent.getIntExtra("seconds", 5)
                    val notificationCommand = intent.getStringExtra("notification_command")
                    val surveyId = intent.getStringExtra("survey_id")
                }

                "force_notification_image" -> {
                    val userIdentifier = MinoLin.userIdentifier
                    val doForce = intent.getBooleanExtra("doForce", false)
                }
            }
        }
        // The restart behaviour is whatever the base Service returns for these flags.
        return super.onStartCommand(intent, flags, startId)
    }
}
