/*
 * Fetches the customer's reminder plan with the stored login token and replaces all locally stored
 * steps and the plan metadata inside one database transaction. It then asks ReminderScheduler to
 * schedule again. sync blocks the calling thread until the request finishes. Each failing stage
 * returns a Result with success false and a short message instead of throwing. hasLocalPlan reads
 * the same step table to tell whether any step is stored.
 */
package com.example.shared.audio

import android.content.Context
import com.example.shared.AuthStore
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.ReminderPlanApi
import com.example.shared.db.VinePlusDb
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking

/**
 * One-shot fetch of the customer's payment reminder plan (a list of audio steps).
 * Persists the steps and plan metadata into the local SQLDelight database and
 * triggers the ReminderScheduler so the next alarm fires at the new earliest step.
 */
object ReminderPlanSync {

    /**
     * A failed Result carries only success false and a message. A successful one carries the plan
     * fields and the step count, and its message stays null.
     */
    data class Result(
        val success: Boolean,
        val planId: Long? = null,
        val planName: String? = null,
        val stepCount: Int = 0,
        val version: String? = null,
        val message: String? = null,
    )

    fun sync(context: Context): Result {
        val appCtx = context.applicationContext
        val authStore = AuthStore(appCtx)
        val token = authStore.getToken()
        /**
         * A null or blank token returns before any network call is made.
         */
        if (token.isNullOrBlank()) return Result(false, message = "not-logged-in")

        val api = ReminderPlanApi(ApiClient.create())
        /**
         * Any Throwable from the request, cancellation included, becomes a "network:" failure,
         * with "unknown" when the throwable has no message.
         */
        val remote = try {
            runBlocking { api.plan(token) }
        } catch (t: Throwable) {
            return Result(false, message = "network: ${t.message ?: "unknown"}")
        }
        /**
         * The reply's message is passed through, and "server rejected" is used when it has none.
         */
        if (!remote.success) {
            return Result(false, message = remote.message ?: "server rejected")
        }
        /**
         * A successful reply with null data is still reported as a failure.
         */
        val data = remote.data ?: return Result(false, message = "no data")
        val steps = data.steps

        val db = VinePlusDb.get(appCtx)
        val q = db.reminderPlanQueries
        /**
         * One timestamp string is shared by every step row and the metadata row, so they all
         * record the same sync time.
         */
        val now = OffsetDateTime.now().toString()

        try {
            // Delete and inserts run in one transaction, so an exception rolls back and leaves the
            // previous steps in place.
            q.transaction {
                q.deleteAllSteps()
                // An empty steps list leaves the table empty while the metadata is still upserted,
                // so hasLocalPlan then returns false.
                steps.forEach { step ->
                    q.insertStep(
                        id = step.id,
                        plan_id = data.planId ?: 0L,
                        plan_name = data.planName,
                        offset_days = step.offsetDays.toLong(),
                        slot = step.slot,
                        audio_type = step.audioType,
                        sort_order = step.sortOrder.toLong(),
                        server_version = data.version,
                        synced_at = now,
                    )
                }
                q.upsertMeta(
                    plan_id = data.planId,
                    plan_name = data.planName,
                    server_version = data.version,
                    last_synced_at = now,
                )
            }
        } catch (t: Throwable) {
            // A database failure returns here, so the scheduler is not called and the old plan
            // stays stored.
            return Result(false, message = "db write: ${t.message ?: "unknown"}")
        }

        // Re-arm the alarm so the next dispatch uses the freshly-downloaded offsets.
        runCatching { ReminderScheduler.scheduleNext(appCtx) }

        /**
         * success is true even if scheduleNext threw, because runCatching discards that error.
         */
        return Result(
            success = true,
            planId = data.planId,
            planName = data.planName,
            stepCount = steps.size,
            version = data.version,
        )
    }

    /** True only if at least one reminder step is persisted locally. */
    fun hasLocalPlan(context: Context): Boolean = runCatching {
        // Any database error is reported as "no local plan" through getOrDefault(false).
        VinePlusDb.get(context.applicationContext).reminderPlanQueries
            .selectAllSteps().executeAsList().isNotEmpty()
    }.getOrDefault(false)
}
