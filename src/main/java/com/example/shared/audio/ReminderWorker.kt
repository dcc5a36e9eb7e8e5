/*
 * Runs one reminder pass per WorkManager execution and then books the next run. doWork wraps
 * runOnce, which checks the auth token, the reminder config, the audio pack and the schedules in
 * that order. It stops with success as soon as any of these is missing. When a target is found,
 * runOnce starts playback, builds the notification from fetchAccountDetails, and on overdue runs
 * stores a timestamp. fetchAccountDetails tries the stored payment account before calling the
 * network.
 */
package com.example.shared.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.shared.AuthStore
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.AudioReminderApi
import com.example.shared.db.VinePlusDb
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking

/**
 * WorkManager job that picks up the customer's earliest unpaid schedule and:
 *  1) starts the reminder playback service for the matching audio type,
 *  2) posts a tappable notification (with full-screen intent on overdue),
 *  3) schedules the next run via ReminderScheduler.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * The slot defaults to morning when the input data lacks it. A null audio type lets runOnce
     * pick one from urgency. scheduleNext is called on both paths so the chain continues after a
     * failed run, and a failure inside scheduleNext itself is swallowed and does not change the
     * result.
     */
    override fun doWork(): Result {
        val ctx = applicationContext
        val slot = inputData.getString(KEY_SLOT) ?: SLOT_MORNING
        val audioType = inputData.getString(KEY_AUDIO_TYPE)

        return try {
            val outcome = runOnce(ctx, slot, audioType)
            // Always reschedule regardless of outcome.
            runCatching { ReminderScheduler.scheduleNext(ctx) }
            outcome
        } catch (t: Throwable) {
            Log.e(TAG, "doWork failed", t)
            runCatching { ReminderScheduler.scheduleNext(ctx) }
            Result.retry()
        }
    }

    /**
     * Every skip path returns success, so WorkManager does not retry a missing token, disabled
     * reminders, no schedule or a bad date. Only an uncaught exception reaches the retry in
     * doWork.
     */
    private fun runOnce(ctx: Context, slot: String, audioOverride: String? = null): Result {
        val store = AuthStore(ctx)
        if (store.getToken().isNullOrBlank()) {
            Log.d(TAG, "no token; skip")
            return Result.success()
        }

        val db = VinePlusDb.get(ctx)
        val queries = db.vinePlusDatabaseQueries
        val audioQueries = db.audioReminderQueries

        // A failed config read is treated like having no config, so reminders stay on. Only an
        // explicit enabled value of 0 turns them off.
        val cfg = runCatching { audioQueries.selectConfig().executeAsOneOrNull() }.getOrNull()
        if (cfg != null && cfg.enabled == 0L) {
            Log.d(TAG, "reminders disabled")
            return Result.success()
        }

        // Only the first pack's language is used. It falls back to english when no pack exists or
        // the query fails.
        val pack = runCatching { audioQueries.selectAllPack().executeAsList() }.getOrNull()?.firstOrNull()
        val language = pack?.language ?: "english"

        // Pick the unpaid schedule with the earliest due_date (incl. overdue).
        val target = runCatching {
            // The status match on "paid" is exact. due_date values are compared as strings, which
            // matches date order only for zero-padded year-first text. The "9999-12-31" fallback
            // cannot apply because null dates are already filtered out.
            queries.selectAllSchedules().executeAsList()
                .filter { it.status != "paid" && it.due_date != null }
                .minByOrNull { it.due_date ?: "9999-12-31" }
        }.getOrNull()

        if (target == null) {
            Log.d(TAG, "no unpaid schedule")
            return Result.success()
        }

        // A date that cannot be parsed ends the run with success, with no playback or
        // notification.
        val due = parseDate(target.due_date) ?: run {
            Log.d(TAG, "unparseable due date: ${target.due_date}")
            return Result.success()
        }
        val today = LocalDate.now()
        // days is positive when the due date lies ahead, based on the device's default zone. Due
        // tomorrow gives 1 and urgency 1. Due today gives 0, which is still urgency 1. Due
        // yesterday gives -1 and urgency 3.
        val days = ChronoUnit.DAYS.between(today, due)
        val urgency = if (days >= 0L) 1 else 3 // 1=near/reminder, 3=overdue
        // An override from the input replaces only the audio type. Urgency still decides the
        // playback flag, the notification text and the full-screen intent.
        val audioType = audioOverride ?: if (urgency >= 3) "overdue" else "payment"

        // 1) Start the reminder playback service.
        ReminderPlaybackService.start(
            ctx,
            language,
            audioType,
            urgency >= 3,
        )

        // 2) Post tappable notification. Title changes by urgency; body uses bank info from
        //    the stored payment account or the audio-reminder account endpoint (best-effort).
        val account = fetchAccountDetails(ctx)
        // A missing due date or amount appears as empty text in the body.
        buildNotification(ctx, urgency, target.due_date ?: "", target.amount_naira ?: "", account)

        // Record when the overdue notification was last posted.
        if (urgency >= 3) {
            // A failure to store the timestamp is ignored and the run still succeeds.
            runCatching { audioQueries.updateLastOverdueNotify(nowIso()) }
        }

        return Result.success()
    }

    private data class AccountInfo(
        val bankName: String? = null,
        val accountNumber: String? = null,
        val accountName: String? = null,
    )

    /**
     * Returns null when neither source gives details, and buildNotification then shows the
     * open-the-app line instead.
     */
    private fun fetchAccountDetails(ctx: Context): AccountInfo? {
        // Prefer the locally stored payment account; fall back to the API.
        runCatching {
            val db = VinePlusDb.get(ctx)
            val pa = db.vinePlusDatabaseQueries.selectPaymentAccount().executeAsOneOrNull()
            if (pa != null && !pa.account_number.isNullOrBlank()) {
                // This return is non-local: it leaves fetchAccountDetails from inside runCatching.
                // A local row is used only when its account number is not blank.
                return AccountInfo(pa.bank_name, pa.account_number, pa.account_name)
            }
        }
        return runCatching {
            val store = AuthStore(ctx)
            // A null token returns null from the whole function. runBlocking blocks the worker
            // thread, which WorkManager runs off the main thread. Any exception from the call
            // becomes null.
            val token = store.getToken() ?: return null
            val api = AudioReminderApi(
                ApiClient.create(),
            )
            val resp = runBlocking { api.account(token) }
            val data = resp.data ?: return null
            AccountInfo(data.bankName, data.accountNumber, data.accountName)
        }.getOrNull()
    }

    private fun buildNotification(
        ctx: Context,
        urgency: Int,
        dueDate: String,
        amountNaira: String,
        account: AccountInfo?,
    ) {
        ensureChannel(ctx)
        val title = if (urgency == 1) "VinePlus payment reminder" else "VinePlus — payment overdue"
        val accountLine =
            if (account != null && !account.accountNumber.isNullOrBlank()) {
                "Pay to ${account.bankName ?: ""} ${account.accountNumber} (${account.accountName ?: ""})"
            } else {
                "Open the app for account details."
            }
        val body = if (urgency == 1) {
            "Next payment due $dueDate. Amount ₦${amountNaira}. $accountLine"
        } else {
            "Payment of ₦${amountNaira} overdue since $dueDate. $accountLine"
        }

        // The fallback class name is used when ReminderNavigation has not set one.
        val mainActivityClass = ReminderNavigation.mainActivityClassName
            ?: "com.example.app.MainActivity"
        val tapIntent = Intent().apply {
            setClassName(ctx.packageName, mainActivityClass)
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance of the activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("open_reminder", if (urgency >= 3) "overdue" else "payment")
        }
        // The request code doubles as the notification id. Overdue (9001) and payment (9002)
        // notifications therefore replace themselves but not each other, and FLAG_UPDATE_CURRENT
        // refreshes the extras.
        val requestCode = if (urgency >= 3) 9001 else 9002
        val pi = PendingIntent.getActivity(
            ctx, requestCode, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val stopIntent = Intent(ctx, ReminderStopReceiver::class.java).apply {
            action = ReminderStopReceiver.ACTION_STOP
        }
        // An offset of 100 gives the stop broadcast the codes 9101 or 9102, so it never collides
        // with the tap intent.
        val stopPi = PendingIntent.getBroadcast(
            ctx, requestCode + 100, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // getIdentifier resolves the launcher icon by name and returns 0 when it is not found.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_REMINDERS)
            .setSmallIcon(ctx.resources.getIdentifier("ic_launcher", "mipmap", ctx.packageName))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi)
            .setDeleteIntent(stopPi)
            .addAction(
                0,
                "Stop",
                stopPi,
            )

        // Overdue reminders also get a full-screen intent on Android 10+.
        if (urgency >= 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The full-screen intent reuses the tap intent, so it opens the same activity with the
            // overdue extra.
            builder.setFullScreenIntent(pi, true)
        }

        // Any exception from posting is swallowed, so the worker still reports success.
        runCatching { NotificationManagerCompat.from(ctx).notify(requestCode, builder.build()) }
    }

    private fun ensureChannel(ctx: Context) {
        // Notification channels exist only from Android 8, so older versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once, so an existing channel keeps its current settings.
        if (nm.getNotificationChannel(CHANNEL_REMINDERS) == null) {
            val ch = NotificationChannel(
                CHANNEL_REMINDERS,
                "VinePlus Reminders",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Payment due and overdue reminders"
                enableVibration(true)
                // The channel plays no sound of its own, so an alert tone does not overlap the
                // service audio.
                setSound(null, null) // audio is played by ReminderPlaybackService
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun parseDate(s: String?): LocalDate? =
        if (s.isNullOrBlank()) null
        else runCatching { LocalDate.parse(s.take(10)) }.getOrNull()

    private fun nowIso(): String =
        OffsetDateTime.now(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * The public constants expose the input keys and the channel id to other code.
     */
    companion object {
        private const val TAG: String = "ReminderWorker"
        const val CHANNEL_REMINDERS: String = "vineplus_reminders"
        const val KEY_SLOT: String = "slot"
        const val KEY_STEP_ID: String = "step_id"
        const val KEY_AUDIO_TYPE: String = "audio_type"
        const val SLOT_MORNING: String = "morning"
        const val SLOT_EVENING: String = "evening"

        private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
