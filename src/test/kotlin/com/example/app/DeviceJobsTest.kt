/*
 * Tests the device-facing parts of the bridge. Background sync goes through WorkManager's test
 * driver, location and calendar go through Robolectric shadows for permissions, providers, the
 * content resolver and the activity's permission results, and links are checked by reading the
 * started intents. Sync results are read back from the status snapshot the bridge records.
 */
package com.example.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.CalendarContract
import androidx.work.WorkInfo
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.notifications.FastSyncWorker
import com.example.shared.Hello
import com.example.shared.LocalStore
import com.example.shared.Note
import com.example.shared.NoteStore
import com.example.shared.db.VinePlusDb
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/** Jobs 15, 17, 18, 24 and 25: background sync, location, calendar, app info and links, notes. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : BridgeTest() {
    private fun status() = json(bridge.getSyncStatusSnapshot())

    /**
     * Enabling background sync enqueues the periodic unique work. Two fast-sync requests in a row
     * count one as debounced. The test driver then releases the queued work, which runs inline,
     * records "changed-pulled" and stores 2 contracts and 3 reminder steps.
     */
    @Test fun fastSyncPushesPeeksPullsAndRecordsItsStatus() {
        assertTrue(json(bridge.enableBackgroundSync()).getBoolean("success"))
        assertEquals(WorkInfo.State.ENQUEUED, work("vineplus_periodic_sync").single().state)
        signIn()
        Thread.sleep(2_100) // outlast the debounce of any earlier request
        bridge.requestFastSync()
        bridge.requestFastSync()
        assertEquals(1L, status().getLong("debounced_count"))
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val id = work("vineplus_fast_sync").single().id
        // The work runs only once both its constraints and its initial delay are marked as met.
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        assertEquals("changed-pulled", status().getString("last_status"))
        assertEquals(2, json(bridge.getDbCounts()).getInt("contract"))
        assertEquals(3, VinePlusDb.get(app).reminderPlanQueries.selectAllSteps().executeAsList().size)

        Thread.sleep(2_100)
        // The recorded last run time is zeroed before the screen-on broadcast. idle then delivers
        // the broadcast on the main looper.
        app.getSharedPreferences("vp_sync_status", 0).edit().putLong("last_run_at", 0).commit()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals("SCREEN_ON", status().getString("last_trigger"))
    }

    @Test fun fastSyncWithoutTokenRecordsNoToken() {
        // Runs the worker directly with no sign-in, so there is no token to sync with.
        TestWorkerBuilder.from(app, FastSyncWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()
        assertEquals("no-token", status().getString("last_status"))
    }

    /**
     * Grants fine location, enables GPS and supplies a fix. The request returns an id, idle lets
     * the result be delivered, and the fix read back by that id carries the same latitude,
     * longitude and accuracy. It is then sent with the login.
     */
    @Test fun locationFixIsPolledByRequestIdAndSentWithLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 6.45; longitude = 7.51; accuracy = 8f; time = System.currentTimeMillis()
        })
        assertTrue(bridge.hasLocationPermission())
        assertTrue(bridge.isSystemLocationEnabled())
        val id = json(bridge.requestCurrentLocation()).getString("requestId")
        idle()
        val fix = json(bridge.getCurrentLocationResult(id))
        assertEquals(listOf(6.45, 7.51, 8.0), listOf("latitude", "longitude", "accuracy").map { fix.getDouble(it) })
        assertTrue(json(bridge.loginWithLocation("08030000001", "1234", 6.45, 7.51, fix.getString("captured_at"))).getBoolean("success"))
        assertTrue(bridge.isLoggedIn())
    }

    /**
     * With both providers off and no permission granted, a request makes the activity ask for
     * permission under LocationService's request code. Answering with a denial stores
     * "permission_denied" against the request id.
     */
    @Test fun locationWithoutPermissionAsksTheActivityAndStoresADenial() {
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(bridge.isSystemLocationEnabled())
        val id = json(bridge.requestCurrentLocation()).getString("requestId")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(LocationService.REQUEST_CODE_LOCATION, asked.requestCode)
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", json(bridge.getCurrentLocationResult(id)).getString("status"))
    }

    /**
     * Of three schedules, only the one with a "yyyy-MM-dd" date can be added. The empty date and
     * the "dd/MM/yyyy" date are skipped. Without permission nothing is added, and after a grant
     * the page gets a vp-calendar-permission event with granted true.
     */
    @Test fun calendarRemindersNeedPermissionAndSkipBadDates() {
        val schedules = """[{"due_date":"2099-01-13","amount":"10,000","contract":"VP-3"},{"due_date":""},{"due_date":"13/01/2099"}]"""
        assertFalse(json(bridge.addPaymentReminders(schedules)).getBoolean("success"))
        bridge.requestCalendarPermission()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(CalendarService.PERMISSION_REQUEST, asked.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        idle()
        val web = controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("vp-calendar-permission', { detail: { granted: true"))
        assertTrue(bridge.hasCalendarPermission())
        assertFalse(json(bridge.addPaymentReminders(schedules)).getBoolean("success")) // no calendar to write to
        // The fake cursor reports a first row and returns 7 for any column, so calendar id 7 is
        // found.
        shadowOf(app.contentResolver).setCursor(CalendarContract.Calendars.CONTENT_URI, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getLong(columnIndex: Int) = 7L
            override fun close() {}
        })
        // One event is inserted, into calendar 7.
        assertEquals(1, json(bridge.addPaymentReminders(schedules)).getInt("added"))
        assertEquals(7L, shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsLong(CalendarContract.Events.CALENDAR_ID))

        signInAndPull()
        // Marking the calendar as initiated sets the customer's calendar_reminder_initiated_at and
        // queues one push.
        assertTrue(json(bridge.markCalendarInitiated()).getBoolean("success"))
        assertNotNull(VinePlusDb.get(app).vinePlusDatabaseQueries.selectCustomer().executeAsOne().calendar_reminder_initiated_at)
        assertEquals(1, json(bridge.pushOutbox()).getInt("sent"))
    }

    /**
     * App info reports native mode, version 1.0.2 and not a debug build. Links start activities
     * with the given URL. The WhatsApp text is form-encoded, so its space becomes "+".
     */
    @Test fun appInfoAndLinks() {
        signIn()
        assertEquals("native", json(bridge.getAppInfo()).getJSONObject("data").getString("mode"))
        assertEquals("1.0.2", bridge.getAppVersion())
        assertFalse(bridge.isDebugBuild())
        bridge.openUrl("https://example.com/help")
        assertEquals("https://example.com/help", shadowOf(app).nextStartedActivity.dataString)
        bridge.openWhatsApp("2348030000000", "Hi there")
        assertEquals("https://wa.me/2348030000000?text=Hi+there", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * LocalStore returns notes newest first: "second" before "first".
     */
    @Test fun notesAreStoredNewestFirst() {
        val store: NoteStore = LocalStore(app)
        store.addNote(Note("first"))
        store.addNote(Note("second"))
        assertEquals(listOf("second", "first"), store.getNotes().map { it.text })
        assertEquals("KMP works on Android", Hello().message())
    }
}
