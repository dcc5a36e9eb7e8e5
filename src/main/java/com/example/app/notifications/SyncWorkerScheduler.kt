package com.example.app.notifications

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Schedules periodic [FastSyncWorker] runs via WorkManager.
 *
 * When enabled, the worker runs every [INTERVAL_MINUTES] minutes while a
 * network connection is available.
 */
object SyncWorkerScheduler {

    /**
     * Enable and disable must share this name; changing it leaves work scheduled under the old
     * name with nothing to cancel it.
     */
    private const val WORK_NAME       = "vineplus_periodic_sync"
    /**
     * 15 minutes is WorkManager's minimum periodic interval; shorter values are raised to it.
     */
    private const val INTERVAL_MINUTES = 15L
    /**
     * With 15 and 5, each run falls somewhere in minutes 10 to 15 of its period.
     */
    private const val FLEX_MINUTES    = 5L   // worker may run up to FLEX_MINUTES earlier

    /**
     * Enqueue (or re-enqueue) a periodic sync job.
     * Uses [ExistingPeriodicWorkPolicy.KEEP] so a re-call is a no-op if already scheduled.
     */
    fun enable(context: Context) {
        // Failures, such as WorkManager not being initialised, are logged and never reach the
        // caller.
        runCatching {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequestBuilder<FastSyncWorker>(
                INTERVAL_MINUTES, TimeUnit.MINUTES,
                FLEX_MINUTES,     TimeUnit.MINUTES,
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            Log.d("SyncScheduler", "periodic FastSyncWorker enabled")
        }.onFailure { Log.e("SyncScheduler", "enable failed", it) }
    }

    /** Cancel the periodic sync job. */
    fun disable(context: Context) {
        runCatching {
            // Cancelling when nothing is scheduled under this name is allowed.
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(WORK_NAME)
            Log.d("SyncScheduler", "periodic sync disabled")
        }.onFailure { Log.e("SyncScheduler", "disable failed", it) }
    }
}
