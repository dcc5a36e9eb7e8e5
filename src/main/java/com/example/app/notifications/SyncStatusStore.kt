/*
 * Keeps sync diagnostics in one SharedPreferences file. It holds the trigger and time of the last
 * enqueued request, a count and trigger for debounced requests, and the outcome, duration and
 * running total of worker runs. Every write is wrapped so a failure is dropped silently. snapshot
 * reads the stored fields back as a JSON string. ScreenOnReceiver reads last_run_at from this same
 * file by its literal name, so renaming the file or that key changes when screen-on syncs are
 * requested.
 */
package com.example.app.notifications

import android.content.Context
import org.json.JSONObject

/**
 * Lightweight sync diagnostics. Records the most recent sync attempt so
 * health checks can report what happened. Stored in SharedPreferences so
 * it's readable from anywhere without touching the database.
 */
object SyncStatusStore {
    /**
     * Must match the "vp_sync_status" name that ScreenOnReceiver uses directly.
     */
    private const val PREFS = "vp_sync_status"

    /**
     * SyncRequestManager calls this only after enqueueUniqueWork returns, so a request that fails
     * to enqueue leaves no record here.
     */
    fun recordRequest(context: Context, trigger: SyncRequestManager.Trigger) {
        try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("last_trigger", trigger.name)
                .putLong("last_request_at", System.currentTimeMillis())
                .apply()
        } catch (_: Throwable) {}
    }

    fun recordDebounced(context: Context, trigger: SyncRequestManager.Trigger) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The count is read and then written back one higher. For example, 4 stored becomes 5.
            val n = sp.getLong("debounced_count", 0)
            sp.edit()
                .putLong("debounced_count", n + 1)
                .putString("last_debounced_trigger", trigger.name)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * FastSyncWorker passes "no-token", "peek-failed", "changed-pulled", "pull-failed" or
     * "no-change". Every call, including "no-token", resets last_run_at and so holds off screen-on
     * requests for 60 s.
     */
    fun recordRun(
        context: Context,
        status: String,
        pushed: Int,
        peeked: Boolean,
        changed: Boolean,
        pulled: Int,
        durationMs: Long,
    ) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // total_runs goes up by one on every call, whatever the status, so "no-token" runs are
            // counted too.
            val n = sp.getLong("total_runs", 0)
            sp.edit()
                .putString("last_status", status)
                .putInt("last_pushed", pushed)
                .putBoolean("last_peeked", peeked)
                .putBoolean("last_changed", changed)
                .putInt("last_pulled", pulled)
                .putLong("last_run_at", System.currentTimeMillis())
                .putLong("last_duration_ms", durationMs)
                .putLong("total_runs", n + 1)
                .apply()
        } catch (_: Throwable) {}
    }

    /**
     * Keys never written fall back to 0 or false. A null string value leaves that key out of the
     * JSON entirely.
     */
    fun snapshot(context: Context): String {
        // If reading fails, this returns an object with a single "error" field holding the quoted
        // exception message, or "unknown" when there is none.
        return try {
            val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            JSONObject().apply {
                put("last_trigger", sp.getString("last_trigger", null))
                put("last_request_at", sp.getLong("last_request_at", 0))
                put("debounced_count", sp.getLong("debounced_count", 0))
                put("last_debounced_trigger", sp.getString("last_debounced_trigger", null))
                put("last_status", sp.getString("last_status", null))
                put("last_pushed", sp.getInt("last_pushed", 0))
                put("last_peeked", sp.getBoolean("last_peeked", false))
                put("last_changed", sp.getBoolean("last_changed", false))
                put("last_pulled", sp.getInt("last_pulled", 0))
                put("last_run_at", sp.getLong("last_run_at", 0))
                put("last_duration_ms", sp.getLong("last_duration_ms", 0))
                put("total_runs", sp.getLong("total_runs", 0))
            }.toString()
        } catch (t: Throwable) { "{\"error\":${JSONObject.quote(t.message ?: "unknown")}}" }
    }
}
