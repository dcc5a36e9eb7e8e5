package com.example.app.notifications

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.shared.AuthStore
import com.example.shared.SyncService

/**
 * Lightweight background sync: triggers a delta sync, then fires system
 * notifications for newly-synced rows.
 *
 * Returns success when not signed in and retry when the run fails.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            val ctx = applicationContext
            val auth = AuthStore(ctx)
            val token = auth.getToken()
            if (token.isNullOrBlank()) {
                // Not signed in — nothing to pull yet. Return success so we
                // don't hammer retries.
                return Result.success()
            }
            val sync = SyncService(ctx)
            sync.triggerDeltaSync()
            // Give the delta sync a moment to populate rows before we scan.
            try {
                // This fixed wait blocks the worker thread. Rows that arrive later are fired on a
                // later run, because dispatch skips only rows that already have a marker.
                Thread.sleep(4000)
            } catch (_: InterruptedException) {}
            val fired = NotificationDispatcher.dispatchNew(ctx)
            Log.d("SyncWorker", "periodic sync done, notifications fired=$fired")
            Result.success()
        } catch (t: Throwable) {
            Log.e("SyncWorker", "doWork failed", t)
            Result.retry()
        }
    }
}
