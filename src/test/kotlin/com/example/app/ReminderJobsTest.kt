/*
 * Robolectric tests that drive the bridge (with app, backend, signIn, json, work and idle
 * inherited from BridgeTest) against a local Backend server, then check files under filesDir, rows
 * in VinePlusDb, WorkManager unique work, started services and posted notifications. Reminders
 * fire by running ReminderWorker's doWork synchronously for the morning slot. Robolectric only
 * records service starts, so nextPlayback reads ReminderPlaybackService intents from the shadow
 * application's queue and consumes them as it goes. The Stop test hands the captured intent to the
 * service itself. restartBackend swaps the server for one built from another data file and signs
 * in again on it.
 */
package com.example.app

import android.app.NotificationManager
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.testing.TestWorkerBuilder
import com.example.backend.Backend
import com.example.shared.audio.ReminderPlaybackService
import com.example.shared.audio.ReminderWorker
import com.example.shared.db.VinePlusDb
import java.io.File
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 19 to 23: audio pack, reminder times and plan, reminder firing and Stop, diagnostics. */
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest : BridgeTest() {
    /**
     * Looked up through VinePlusDb.get(app) on every access; tests read and seed rows through it
     * directly instead of through the bridge.
     */
    private val db get() = VinePlusDb.get(app)

    /**
     * Builds ReminderWorker with only KEY_SLOT set to "morning" and calls doWork on the calling
     * thread, so its service starts, notifications and database writes are done when this returns;
     * the single-thread executor only serves as the worker's background executor. Callers ignore
     * the returned Result.
     */
    private fun runReminder(): androidx.work.ListenableWorker.Result =
        TestWorkerBuilder.from(app, ReminderWorker::class.java, Executors.newSingleThreadExecutor())
            .setInputData(Data.Builder().putString(ReminderWorker.KEY_SLOT, "morning").build()).build().doWork()

    /**
     * Each nextStartedService call removes one recorded start intent. The sequence ends at the
     * first null, and firstOrNull stops at the first ReminderPlaybackService intent, so intents
     * for other services met on the way are dropped. A null result means no playback start is
     * queued, which the disabled-overdue check relies on.
     */
    private fun nextPlayback() = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == ReminderPlaybackService::class.java.name }

    @Test fun audioPackDownloadsChangedFilesAndSkipsUnchangedOnes() {
        signIn()
        val first = json(bridge.refreshAudioPack())
        // On a fresh install neither file exists yet, so both pack entries are fetched and none is
        // skipped.
        assertEquals(2 to 0, first.getInt("downloaded") to first.getInt("skipped"))
        val payment = File(app.filesDir, "audio/english/payment.wav")
        // Compared as lists because arrays compare by identity in assertEquals.
        assertEquals(File("src/test/resources/backend/audio/payment.wav").readBytes().toList(), payment.readBytes().toList())
        // Nothing changed on the server since the first call, so both files count as skipped and
        // none is fetched again.
        val again = json(bridge.refreshAudioPack())
        assertEquals(0 to 2, again.getInt("downloaded") to again.getInt("skipped"))
        // The stored pack status still lists both entries.
        assertEquals(2, json(bridge.getAudioPackStatus()).getJSONArray("pack").length())
    }

    /** Restarts the backend stand-in on [data] and signs in again there. */
    private fun restartBackend(data: File) {
        // The old server stops first; the new one binds a fresh ephemeral port because port
        // defaults to 0.
        backend.stop()
        backend = Backend(data).start()
        // The port changes on every restart, so both the saved server URL (written with commit so
        // it is on disk before the next request) and ApiConfig's runtime override must point at
        // the new one.
        app.getSharedPreferences("vp_server_config", 0).edit().putString("base_url", backend.baseUrl).commit()
        com.example.shared.api.ApiConfig.setRuntimeOverride(backend.baseUrl)
        // Tokens live in each Backend instance, so a token issued by the old server gets 401 from
        // the new one.
        signIn()
    }

    /**
     * Copies the shared data file into a temp file with the pack language replaced. The replace
     * matches the exact text "language": "english" with one space; any other spelling in the
     * fixture would leave the copy saying english.
     */
    private fun packIn(language: String) = File.createTempFile("backend", ".json").apply {
        writeText(File("src/test/resources/backend/data.json").readText().replace("\"language\": \"english\"", "\"language\": \"$language\""))
    }

    @Test fun audioPackSwitchedToAnotherLanguageAndBackIsDownloadedAgain() {
        signIn()
        bridge.refreshAudioPack()
        // The Hausa refresh result is not checked; what matters is the switch back afterwards.
        restartBackend(packIn("hausa"))
        bridge.refreshAudioPack()
        restartBackend(File("src/test/resources/backend/data.json"))
        // Even though these English files were downloaded before the switch, both count as
        // downloads again after returning from Hausa, and payment.wav is back under the English
        // folder.
        assertEquals(2, json(bridge.refreshAudioPack()).getInt("downloaded"))
        assertTrue(File(app.filesDir, "audio/english/payment.wav").exists())
    }

    @Test fun audioPackLanguageMustBeOnePathSegment() {
        // restartBackend signs in by itself, so this test needs no separate signIn; the served
        // pack now names the language "../escape".
        restartBackend(packIn("../escape"))
        // downloadIfChanged is called directly, without the bridge, and must refuse the language
        // with the message invalid-language.
        assertEquals("invalid-language", com.example.shared.audio.AudioPackDownloader.downloadIfChanged(app).message)
        // audio/../escape under filesDir would resolve to filesDir/escape, so its absence shows
        // nothing was written outside the audio folder.
        assertFalse(File(app.filesDir, "escape").exists())
    }

    @Test fun reminderTimesAreStoredAndDailyWorkRescheduled() {
        signIn()
        // The local times are stored, and both the morning and evening daily unique works are
        // enqueued once each.
        assertTrue(json(bridge.setReminderTimes("06:45", "20:10")).getBoolean("success"))
        assertEquals("06:45", db.audioReminderQueries.selectConfig().executeAsOne().morning)
        assertEquals(WorkInfo.State.ENQUEUED, work("vineplus_reminder_morning").single().state)
        assertEquals(WorkInfo.State.ENQUEUED, work("vineplus_reminder_evening").single().state)
        // syncReminderSchedule takes the fixture's server times, 08:15 and 18:45, and these
        // replace the local 06:45 and 20:10 in both its reply and the stored config.
        val synced = json(bridge.syncReminderSchedule())
        assertEquals("08:15" to "18:45", synced.getString("morning") to synced.getString("evening"))
        assertEquals("18:45", db.audioReminderQueries.selectConfig().executeAsOne().evening)
    }

    @Test fun reminderTimesAreClampedAndFallBackToDefaults() {
        // No sign-in happens here, so the times are stored and scheduled locally. "25:75" is out
        // of range in both fields and clamps to 23:59, while "soon" doesn't parse and the evening
        // slot falls back to 19:00.
        bridge.setReminderTimes("25:75", "soon")
        // Turns the next run time into a local time of day rounded to the nearest minute. Adding
        // 30 seconds and then dropping seconds maps both 23:58:59.8 and 23:59:20 to 23:59, so
        // small scheduling drift does not fail the check.
        fun at(name: String) = java.time.Instant.ofEpochMilli(work(name).single().nextScheduleTimeMillis)
            .atZone(java.time.ZoneId.systemDefault()).toLocalTime().plusSeconds(30).withSecond(0).withNano(0)
        assertEquals(java.time.LocalTime.of(23, 59), at("vineplus_reminder_morning"))
        assertEquals(java.time.LocalTime.of(19, 0), at("vineplus_reminder_evening"))
    }

    @Test fun reminderPlanStoresStepsAndSchedulesOnlyFutureOnes() {
        signInAndPull()
        // The daily schedule is synced first, so the morning work exists before the plan's effect
        // on it is checked.
        bridge.syncReminderSchedule()
        val plan = json(bridge.syncReminderPlan())
        // The fixture plan is named Test plan with three steps; the stored plan's meta reports
        // version v4.
        assertEquals("Test plan" to 3, plan.getString("plan") to plan.getInt("steps"))
        assertEquals("v4", json(bridge.getPlanSteps()).getJSONObject("meta").getString("version"))
        // Step 1 has no work at all, while steps 2 and 3 each have exactly one enqueued unique
        // work.
        assertTrue(work("vineplus_reminder_step_1").isEmpty())
        assertEquals(2, listOf(2, 3).count { work("vineplus_reminder_step_$it").single().state == WorkInfo.State.ENQUEUED })
        // With a plan active, no morning daily work is left enqueued, whether it is absent or in
        // another state.
        assertTrue(work("vineplus_reminder_morning").none { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test fun reminderFiresPaymentAudioAndNotificationWithBankDetails() {
        signInAndPull()
        // The pack is fetched so the worker has audio files to play.
        bridge.refreshAudioPack()
        runReminder()
        // Robolectric only records this start without running the service; the intent carries what
        // would play.
        val play = nextPlayback()!!
        // The default true passed to getBooleanExtra makes a missing loop extra fail the false
        // check.
        assertEquals("payment" to false, play.getStringExtra("type") to play.getBooleanExtra("loop", true))
        // Notification 9002's text must hold the bank name, account number and account name of the
        // pulled payment account.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(9002)
        assertTrue(posted.extras.getCharSequence("android.text").toString().contains("Pay to Test Bank 0011223344 (Collections)"))
        // testFireReminder reports the same payment type as the worker run.
        assertTrue(json(bridge.testFireReminder()).getString("type") == "payment")
    }

    @Test fun overdueScheduleFiresLoopingOverdueAudioAndIsSilentWhenDisabled() {
        signInAndPull()
        // Seeds a pending schedule row due in 2021, which is in the past, so the reminder picks
        // the overdue audio.
        db.vinePlusDatabaseQueries.upsertSchedule(40, 3, 0, "2021-01-01", null, 100, "1", null, null, "pending", null, null, "now")
        // The second run below differs only in this third argument, which goes from 1 to 0.
        db.audioReminderQueries.upsertConfig("07:00", "19:00", 1, null, null)
        runReminder()
        val play = nextPlayback()!!
        // Overdue audio loops; the default false makes a missing extra fail the check.
        assertEquals("overdue" to true, play.getStringExtra("type") to play.getBooleanExtra("loop", false))
        // Firing records when the overdue notice was last given.
        assertNotNull(db.audioReminderQueries.selectConfig().executeAsOne().last_overdue_notify_at)

        db.audioReminderQueries.upsertConfig("07:00", "19:00", 0, null, null)
        runReminder()
        // With the third config argument at 0, no playback start is queued; the earlier
        // nextPlayback call already consumed the first run's playback intent.
        assertNull(nextPlayback())
    }

    @Test fun stopSilencesThePlayingReminder() {
        signIn()
        // Downloads overdue.wav so the service has a real file path to play.
        bridge.refreshAudioPack()
        val file = File(app.filesDir, "audio/english/overdue.wav").absolutePath
        // ShadowMediaPlayer only accepts data sources it holds media info for; this registers the
        // file with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), ShadowMediaPlayer.MediaInfo(1000, 0))
        val play = android.content.Intent(app, ReminderPlaybackService::class.java).setAction(ReminderPlaybackService.ACTION_PLAY)
            .putExtra("type", "overdue").putExtra("loop", true)
        // Creates the service and delivers the play intent as start id 1; while it plays, the
        // service has not stopped itself.
        val service = Robolectric.buildService(ReminderPlaybackService::class.java, play).create().startCommand(0, 1)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)

        // The notification's Stop action reaches ReminderStopReceiver, which asks the service to stop.
        app.sendBroadcast(android.content.Intent("com.example.shared.audio.STOP_REMINDER_AUDIO").setPackage(app.packageName))
        // Runs queued main-looper work so the receiver handles the broadcast before the
        // started-service queue is read.
        idle()
        // The receiver's start request is only recorded, so it is taken from the queue and
        // delivered by hand to the same service instance as start id 2; after that, the service
        // has stopped itself.
        val stop = nextPlayback()!!
        assertEquals(ReminderPlaybackService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun diagnosticsJoinLocalStateAndTheBackendAccount() {
        signInAndPull()
        // The reminder times set here are what the diagnostics must report back.
        bridge.setReminderTimes("06:00", "21:00")
        val d = json(bridge.getDiagnostics())
        // The local customer, reminder config, three schedule rows and cached payment account
        // appear alongside account_api, whose bank matches the fixture's account.
        assertEquals("C-7", d.getJSONObject("customer").getString("customer_no"))
        assertEquals("06:00", d.getJSONObject("reminder_config").getString("morning"))
        assertEquals(3, d.getJSONArray("schedule").length())
        assertEquals("0011223344", d.getJSONObject("payment_account_cache").getString("number"))
        assertEquals("Test Bank", d.getJSONObject("account_api").getString("bank"))
    }
}
