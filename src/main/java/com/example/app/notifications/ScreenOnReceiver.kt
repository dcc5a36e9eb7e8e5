package com.example.app.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Listens for screen-on / user-present so we can fast-pull on wake
 * if the app hasn't synced recently.
 */
class ScreenOnReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_USER_PRESENT -> {
                // Only request if it's been more than 60s since the last sync run.
                try {
                    val sp = context.applicationContext.getSharedPreferences(
                        "vp_sync_status", Context.MODE_PRIVATE,
                    )
                    // "last_run_at" is written by SyncStatusStore.recordRun in this same prefs
                    // file; it is 0 before any run, so the first wake always requests.
                    val last = sp.getLong("last_run_at", 0L)
                    // Screen-on and user-present often arrive together; the debounce in
                    // SyncRequestManager absorbs the second call.
                    if (System.currentTimeMillis() - last > 60_000L) {
                        SyncRequestManager.request(
                            context.applicationContext, SyncRequestManager.Trigger.SCREEN_ON,
                        )
                    }
                } catch (_: Throwable) {}
            }
        }
    }
}
