/*
 * Turns the stored reminder config and plan steps into delayed one-time WorkManager requests for
 * ReminderWorker. scheduleNext always cancels earlier reminder work first, then schedules one of
 * two ways. It either queues fixed morning and evening requests, or queues one request per plan
 * step, dated relative to the earliest unpaid schedule. Every request carries the
 * "vineplus_reminder" tag, so cancelAll can clear them all in one call, and each has a unique name
 * with REPLACE. Database and WorkManager errors are swallowed, so a failed read cancels or skips
 * scheduling instead of throwing.
 */
package com.example.shared.audio

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.shared.db.VinePlusDb
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Schedules reminder work via [ReminderWorker]. Multi-step when reminder plan step rows exist
 * and there is at least one unpaid schedule; otherwise falls back to daily morning/evening
 * one-time work.
 */
object ReminderScheduler {

    private const val TAG = "ReminderScheduler"
    /**
     * Unique work names for the two fallback requests; cancelAll cancels them by name as well as
     * by tag.
     */
    private const val LEGACY_MORNING = "vineplus_reminder_morning"
    private const val LEGACY_EVENING = "vineplus_reminder_evening"
    /**
     * Followed by the step id, so rescheduling a step replaces its pending request.
     */
    private const val WORK_PREFIX = "vineplus_reminder_step_"

    fun scheduleNext(ctx: Context) {
        val app = ctx.applicationContext
        val db = runCatching { VinePlusDb.get(app) }.getOrNull() ?: return
        val cfg = runCatching { db.audioReminderQueries.selectConfig().executeAsOneOrNull() }.getOrNull()
        // A missing or unreadable config counts as disabled.
        if (cfg == null || cfg.enabled == 0L) {
            cancelAll(app)
            return
        }

        // A failed step query yields an empty list, which sends control to the morning/evening
        // fallback.
        val steps = runCatching { db.reminderPlanQueries.selectAllSteps().executeAsList() }.getOrDefault(emptyList())

        // Runs before either path, so switching between paths leaves no stale requests behind.
        cancelAll(app)

        if (steps.isEmpty()) {
            val morn = parseTime(cfg.morning) ?: LocalTime.of(6, 30)
            val eve = parseTime(cfg.evening) ?: LocalTime.of(19, 0)
            enqueueLegacy(app, LEGACY_MORNING, "morning", morn)
            enqueueLegacy(app, LEGACY_EVENING, "evening", eve)
            return
        }

        // With steps but no unpaid schedule with a parseable due date, nothing is queued, since
        // the cancel has already run.
        val anchor = earliestUnpaidDueDate(app) ?: return
        val morn = parseTime(cfg.morning) ?: LocalTime.of(6, 30)
        val eve = parseTime(cfg.evening) ?: LocalTime.of(19, 0)
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)

        for (step in steps) {
            // A negative offset_days lands before the due date. Any slot other than "evening" uses
            // the morning time.
            val day = anchor.plusDays(step.offset_days)
            val time = if (step.slot == "evening") eve else morn
            val triggerAt = LocalDateTime.of(day, time)
            // Past triggers are dropped rather than moved forward, so only future steps are
            // queued.
            if (!triggerAt.isAfter(now)) continue
            // Never below one second.
            val delayMs = Duration.between(now, triggerAt).toMillis().coerceAtLeast(1_000)
            enqueueStep(app, step.id, step.slot, step.audio_type, delayMs)
        }
    }

    fun cancelAll(ctx: Context) {
        runCatching {
            val wm = WorkManager.getInstance(ctx.applicationContext)
            wm.cancelUniqueWork(LEGACY_MORNING)
            wm.cancelUniqueWork(LEGACY_EVENING)
            // Also removes step requests, whose unique names vary by step id.
            wm.cancelAllWorkByTag("vineplus_reminder")
        }
    }

    private fun enqueueStep(ctx: Context, stepId: Long, slot: String, audioType: String, delayMs: Long) {
        val data = Data.Builder()
            .putString("slot", slot)
            .putString("audio_type", audioType)
            .putLong("step_id", stepId)
            .build()
        val req = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .setConstraints(Constraints.Builder().build())
            .addTag("vineplus_reminder")
            .build()
        val name = WORK_PREFIX + stepId
        runCatching {
            WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                name,
                ExistingWorkPolicy.REPLACE,
                req,
            )
        }.onFailure { Log.e(TAG, "enqueue step $stepId failed", it) }
    }

    /**
     * Only "slot" is passed, with no step id or audio type, unlike step requests.
     */
    private fun enqueueLegacy(ctx: Context, name: String, slot: String, at: LocalTime) {
        val delay = millisUntilNext(at)
        val data = Data.Builder().putString("slot", slot).build()
        val req = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(data)
            .setConstraints(Constraints.Builder().build())
            .addTag("vineplus_reminder")
            .build()
        runCatching {
            WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                name,
                ExistingWorkPolicy.REPLACE,
                req,
            )
        }.onFailure { Log.e(TAG, "enqueue legacy $slot failed", it) }
    }

    private fun earliestUnpaidDueDate(ctx: Context): LocalDate? =
        runCatching {
            VinePlusDb.get(ctx).vinePlusDatabaseQueries.selectAllSchedules().executeAsList()
                .filter { it.status != "paid" && it.due_date != null }
                .minByOrNull { it.due_date ?: "9999-12-31" }
                ?.due_date
                ?.let(::parseDate)
        }.getOrNull()

    /**
     * Only the first ten characters are parsed, so text after the date part is ignored.
     */
    private fun parseDate(s: String): LocalDate? =
        if (s.isBlank()) null
        else runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    private fun parseTime(s: String?): LocalTime? {
        if (s.isNullOrBlank()) return null
        return runCatching {
            val parts = s.split(":")
            // A missing or non-numeric hour gives null. A missing minute means 0, so "7" gives
            // 07:00.
            val h = parts.getOrNull(0)?.toIntOrNull() ?: return null
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
            // Out-of-range values are clamped, e.g. "25:70" becomes 23:59.
            LocalTime.of(h.coerceIn(0, 23), m.coerceIn(0, 59))
        }.getOrNull()
    }

    private fun millisUntilNext(at: LocalTime): Long {
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        val today = LocalDateTime.of(now.toLocalDate(), at)
        // A time equal to or before now rolls to tomorrow. For example, at 20:00 a 19:00 target
        // waits about 23 hours.
        val target = if (!today.isAfter(now)) today.plusDays(1) else today
        return Duration.between(now, target).toMillis().coerceAtLeast(1_000)
    }
}
