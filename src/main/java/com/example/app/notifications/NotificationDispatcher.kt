/*
 * Scans every row of the local notification table and posts a system notification for each unread
 * row that has not been handled yet. A row counts as handled once it has a per-id
 * SharedPreferences marker. A row whose sys_notified column is already 1 is also handled, and gets
 * a marker without being posted. After posting, both the column and the marker are set. resetDedup
 * clears only the markers, so handled rows with sys_notified still 0 would fire again.
 */
package com.example.app.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.app.MainActivity
import com.example.app.R
import com.example.shared.db.Notification
import com.example.shared.db.VinePlusDb

/**
 * Fires OS-level notifications for any newly-synced rows in the local
 * `notification` table that haven't yet had one fired. Uses a per-id
 * SharedPreferences marker so each fires at most once even if the
 * background worker runs repeatedly.
 */
object NotificationDispatcher {

    private const val PREFS = "vp_notif_dispatched"
    private const val KEY_PREFIX = "fired_"

    /**
     * Walk the local notification table and fire system notifications for
     * rows we haven't notified on yet. Returns number fired.
     */
    fun dispatchNew(context: Context): Int {
        val appCtx = context.applicationContext
        NotificationChannelManager.register(appCtx)
        val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // If the database can't be opened, the result is zero fired, not an error.
        val db = try { VinePlusDb.get(appCtx) } catch (_: Throwable) { return 0 }
        val q = db.vinePlusDatabaseQueries
        val rows: List<Notification> = try { q.selectAllNotifications().executeAsList() } catch (t: Throwable) {
            Log.e("NotifDispatch", "query failed", t); return 0
        }
        if (rows.isEmpty()) return 0

        val sp = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var fired = 0
        for (row in rows) {
            try {
                // Read rows are skipped before any marker is written, so they are checked again on
                // every run.
                if (row.read == 1L) continue
                val key = KEY_PREFIX + row.id
                // The preference marker is checked before the database column, so marked rows cost
                // no further work.
                if (sp.getBoolean(key, false)) continue
                if (row.sys_notified == 1L) {
                    // Already notified — just set our marker so we don't keep checking it.
                    sp.edit().putBoolean(key, true).apply()
                    continue
                }

                val title = row.title ?: ""
                val isPayment = title.contains("payment", ignoreCase = true) ||
                    (row.type?.equals("action", ignoreCase = true) == true) ||
                    (row.category?.contains("payment", ignoreCase = true) == true)
                // For example, the title "Payment due" with a null type and category matches the
                // first test and goes to the payments channel. The title "Welcome" with type
                // "action" also goes there.
                val channelId = if (isPayment) NotificationChannelManager.CHANNEL_PAYMENTS
                                else NotificationChannelManager.CHANNEL_ALERTS

                val intent = Intent(appCtx, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("open_notification_id", row.id.toString())
                }
                // The row id is used as the request code, so each row gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the open_notification_id extra if the same row is
                // posted again.
                val pi = PendingIntent.getActivity(
                    appCtx,
                    row.id.toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

                val notif = NotificationCompat.Builder(appCtx, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(row.title ?: "VinePlus")
                    .setContentText(row.body ?: "")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(row.body ?: ""))
                    .setPriority(
                        when ((row.priority ?: 1L).toInt()) {
                            // A null priority counts as 1. For example, priority 4 maps to
                            // PRIORITY_HIGH, while 1 or 2 maps to PRIORITY_DEFAULT.
                            3, 4, 5 -> NotificationCompat.PRIORITY_HIGH
                            else -> NotificationCompat.PRIORITY_DEFAULT
                        },
                    )
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build()

                // The notification id is the row id plus 1000, so row 7 posts as 1007. Posting the
                // same row again replaces its notification instead of adding one.
                nm.notify(row.id.toInt() + 1000, notif)
                // A failure to update the column is ignored, because the marker set next still
                // stops this row from firing again.
                try { q.markNotificationSystemNotified(row.id) } catch (_: Throwable) {}
                // The marker is written only after notify returns. If anything above throws, the
                // row stays unmarked and is retried on the next run.
                sp.edit().putBoolean(key, true).apply()
                fired++
            } catch (t: Throwable) {
                Log.e("NotifDispatch", "fire failed for id=${row.id}", t)
            }
        }
        return fired
    }

    /** Forget which notifications we already fired by clearing the per-id markers. */
    fun resetDedup(context: Context) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Clears every key in this preferences file, so all rows lose their fired markers at
            // once.
            sp.edit().clear().apply()
        } catch (_: Throwable) { /* best effort */ }
    }
}
