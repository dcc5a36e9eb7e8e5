package com.example.app.notifications

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.shared.AuthStore
import java.util.concurrent.TimeUnit

/**
 * Single entry point for "please sync soon". Debounces requests (2s) so
 * rapid triggers like ON_RESUME + outbox enqueue don't race.
 *
 * Each request enqueues a unique one-time WorkManager job running
 * FastSyncWorker (push outbox → peek → pull if changed → dispatch local
 * notifications).
 */
object SyncRequestManager {

    enum class Trigger {
        APP_RESUMED,
        APP_PAUSED,
        OUTBOX_ENQUEUED,
        NETWORK_AVAILABLE,
        SCREEN_ON,
        PERIODIC_FALLBACK,
        USER_ACTION,
        LOGIN_COMPLETE,
        BOOT,
    }

    private const val DEBOUNCE_MS = 2_000L   // short debounce; just absorbs rapid-fire calls
    private const val WORK_NAME = "vineplus_fast_sync"

    /**
     * This is held in memory only, so the first request after a process start is never debounced.
     */
    @Volatile private var lastRequestAt: Long = 0L

    fun request(context: Context, trigger: Trigger) {
        val ctx = context.applicationContext
        try {
            val auth = AuthStore(ctx)
            // Without a token the request is dropped without being recorded, unlike a debounced
            // one.
            if (auth.getToken().isNullOrBlank()) return
        } catch (_: Throwable) { return }

        val now = System.currentTimeMillis()
        // Debounced requests are counted and dropped, not deferred.
        if (now - lastRequestAt < DEBOUNCE_MS) {
            SyncStatusStore.recordDebounced(ctx, trigger)
            return
        }
        lastRequestAt = now
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The job waits for a connected network; the 200 ms delay runs before that check.
            val req = OneTimeWorkRequest.Builder(FastSyncWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(200, TimeUnit.MILLISECONDS)
                .build()
            // KEEP ignores this request while a job with this name is pending or running, so at
            // most one FastSyncWorker is queued and a request made during a run is lost.
            // recordRequest below still logs it.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.KEEP,
                req,
            )
            SyncStatusStore.recordRequest(ctx, trigger)
            Log.d("SyncReqMgr", "sync requested by $trigger")
        } catch (t: Throwable) {
            Log.e("SyncReqMgr", "enqueue failed", t)
        }
    }
}
