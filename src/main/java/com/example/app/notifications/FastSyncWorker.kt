package com.example.app.notifications

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.shared.AuthStore
import com.example.shared.SyncService
import com.example.shared.audio.ReminderPlanSync

/**
 * One-time background sync triggered by SyncRequestManager. Similar to the
 * periodic SyncWorker but used for event-driven invocation:
 *  - Pushes pending outbox items first.
 *  - Pulls + fires notifications after.
 *  - Records sync status for diagnostics.
 */
class FastSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val started = System.currentTimeMillis()
        return try {
            val ctx = applicationContext
            val auth = AuthStore(ctx)
            val token = auth.getToken()
            // No token is recorded as "no-token" and reported as success, because retrying cannot
            // help before sign-in.
            if (token.isNullOrBlank()) {
                SyncStatusStore.recordRun(ctx, "no-token", 0, false, false, 0, 0)
                return Result.success()
            }
            val svc = SyncService(ctx)

            // 1) Push pending outbox first.
            var pushed = 0
            // Each step swallows its own failure, so a failed push never stops the peek, dispatch
            // or plan steps.
            try { pushed = svc.pushOutboxSync() } catch (_: Throwable) {}

            // 2) Peek + pull + notify.
            var status = "error"
            try { status = svc.peekSync() } catch (_: Throwable) {}
            // A throwing peekSync leaves status at "error", which counts as not peeked; pulled is
            // 1 only when bootstrapSync reports success.
            val peeked = status != "error"
            val changed = status == "changed"
            var pulled = 0
            if (changed) {
                try { if (svc.bootstrapSync() == "success") pulled = 1 } catch (_: Throwable) {}
            }
            // Dispatch runs even with no change, so rows pulled earlier still get their
            // notification.
            try { NotificationDispatcher.dispatchNew(ctx) } catch (_: Throwable) {}

            // 3) Sync the reminder plan.
            try { ReminderPlanSync.sync(ctx) } catch (_: Throwable) {}

            val finalStatus = if (!peeked) "peek-failed"
                              else if (changed) (if (pulled == 1) "changed-pulled" else "pull-failed")
                              else "no-change"
            val dur = System.currentTimeMillis() - started
            SyncStatusStore.recordRun(ctx, finalStatus, pushed, peeked, changed, pulled, dur)
            Log.d("FastSyncWorker", "done in ${dur}ms: $finalStatus pushed=$pushed")
            Result.success()
        } catch (t: Throwable) {
            Log.e("FastSyncWorker", "doWork failed", t)
            Result.retry()
        }
    }
}
