/*
 * Fetches the reminder schedule and the account details from the backend with the stored login
 * token, blocking the calling thread on each request through runBlocking. syncSchedule runs in a
 * fixed order: token check, fetch, local upsert, then a call to ReminderScheduler.scheduleNext, so
 * the scheduler reads the values just written. Each failing step ends the call early with success
 * false and a short message code instead of throwing. fetchAccount makes the same token check and
 * maps its response or exception into an AccountResult.
 */
package com.example.shared.audio

import android.content.Context
import com.example.shared.AuthStore
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.AudioReminderApi
import com.example.shared.db.VinePlusDb
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Local schedule bridge for Audio Reminders.
 *
 * - Fetches the configured 2 times from the backend, saves them locally, then immediately
 *   reschedules the alarms.
 */
object AudioReminderSync {

    data class Result(
        val success: Boolean,
        val morning: String? = null,
        val evening: String? = null,
        val message: String? = null
    )

    data class AccountResult(
        val success: Boolean,
        val bankName: String? = null,
        val accountNumber: String? = null,
        val accountName: String? = null,
        val message: String? = null
    )

    fun syncSchedule(context: Context): Result {
        val appCtx = context.applicationContext

        // Needs a login token.
        val token = AuthStore(appCtx).getToken()
        if (token.isNullOrBlank()) {
            return Result(success = false, message = "not-logged-in")
        }

        val api = AudioReminderApi(ApiClient.create())

        val fetched = try {
            // Any throwable from the request, network or parsing, is caught below and becomes
            // "schedule-failed:" plus its message.
            runBlocking { api.schedule(token) }
        } catch (e: Throwable) {
            return Result(success = false, message = "schedule-failed: ${e.message}")
        }

        /**
         * If the response has no data, both times are null; null is still written to the database,
         * and success is reported.
         */
        val morning = fetched.data?.morning
        val evening = fetched.data?.evening

        // Persist into local DB. If this fails, we do NOT reschedule.
        try {
            val db = VinePlusDb.get(appCtx)
            // The arguments are positional, so their order must match the upsertConfig query's
            // parameters.
            db.audioReminderQueries.upsertConfig(
                morning,
                evening,
                1L,
                nowIso(),
                null
            )
        } catch (e: Throwable) {
            return Result(success = false, message = "db-write-failed: ${e.message}")
        }

        // Reschedule with the newly saved values.
        try {
            // A scheduling error is swallowed, so the result still reports success once the
            // database write has gone through.
            ReminderScheduler.scheduleNext(appCtx)
        } catch (_: Throwable) {
            // Ignore.
        }

        return Result(success = true, morning = morning, evening = evening)
    }

    fun fetchAccount(context: Context): AccountResult {
        val appCtx = context.applicationContext
        val token = AuthStore(appCtx).getToken()
        if (token.isNullOrBlank()) {
            return AccountResult(success = false, message = "not-logged-in")
        }

        val api = AudioReminderApi(ApiClient.create())
        return try {
            val resp = runBlocking { api.account(token) }
            // success copies the response's own flag; message stays null on this path even when
            // that flag is false.
            AccountResult(
                success = resp.success,
                bankName = resp.data?.bankName,
                accountNumber = resp.data?.accountNumber,
                accountName = resp.data?.accountName
            )
        } catch (e: Throwable) {
            // A null exception message becomes "unknown"; unlike syncSchedule, no prefix tells
            // which step failed.
            AccountResult(success = false, message = e.message ?: "unknown")
        }
    }

    private fun nowIso(): String {
        // XXX prints the zone offset as +05:30, or Z at UTC; a fresh formatter per call keeps the
        // non-thread-safe SimpleDateFormat unshared.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        return fmt.format(Date())
    }
}
