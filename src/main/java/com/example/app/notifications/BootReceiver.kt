/*
 * On a boot-completed, locked-boot-completed or quick-boot broadcast, registers the notification
 * channels and then calls SyncWorkerScheduler.enable with the application context, logging any
 * failure instead of letting it escape the receiver.
 */
package com.example.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-registers channels and re-schedules the sync chain after the device
 * boots.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent has no action to match, so it is ignored.
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                try {
                    val appCtx = context.applicationContext
                    // Runs before enable; if it throws, enable is skipped and only the error is
                    // logged.
                    NotificationChannelManager.register(appCtx)
                    SyncWorkerScheduler.enable(appCtx)
                    Log.d("BootReceiver", "rescheduled after boot")
                } catch (t: Throwable) {
                    Log.e("BootReceiver", "reschedule failed", t)
                }
            }
        }
    }
}
