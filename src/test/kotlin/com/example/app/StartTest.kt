/*
 * Robolectric tests of app start-up: launching MainActivity, the deep-link extras it keeps or
 * handles, and the boot broadcast, checked through the WebView shadow, notification channels and
 * the periodic sync unique work. Before each test, WorkManager is initialised through the androidx
 * startup provider, and MainActivity's static pending routes are cleared because static fields
 * keep their values from one test to the next.
 */
package com.example.app

import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun clear() {
        // Android starts the providers the manifest declares; WorkManager initialises through this one.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.app.androidx-startup")
        MainActivity.pendingNotificationId = null
        MainActivity.pendingReminderRoute = null
    }

    /**
     * Assumes the WebView is the first child of the content frame; the cast throws if anything
     * comes before it.
     */
    private fun webView(activity: MainActivity) =
        activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * get() blocks until WorkManager returns the work list.
     */
    private fun periodicSync() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vineplus_periodic_sync").get()

    @Test fun launchLoadsThePageWithTheBridgeChannelsAndPeriodicSync() {
        // setup drives the activity through create, start and resume before the checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(webView(activity))
        assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("NativeBridge") is NativeBridge)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(nm.getNotificationChannel("vineplus_alerts"))
        assertNotNull(nm.getNotificationChannel("vineplus_payments"))
        // Launch alone leaves exactly one periodic sync work enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, periodicSync().single().state)
        // The notifications page that new intents open is packaged as a non-empty asset.
        assertTrue(app.assets.open("notifications.html").use { it.available() > 0 })
        // The generated launcher id matches a lookup by name, so the mipmap resource is packaged
        // under that name.
        assertTrue(R.mipmap.ic_launcher == app.resources.getIdentifier("ic_launcher", "mipmap", app.packageName))
    }

    @Test fun deepLinksAreKeptForThePageAndNewIntentOpensTheNotification() {
        val start = Intent(app, MainActivity::class.java).putExtra("open_notification_id", "7001").putExtra("open_reminder", "overdue")
        val controller = Robolectric.buildActivity(MainActivity::class.java, start).setup()
        // Extras of the launching intent are kept in static fields for the page to read later
        // instead of being acted on at once.
        assertEquals("7001", MainActivity.pendingNotificationId)
        assertEquals("overdue", MainActivity.pendingReminderRoute)

        // A new intent on the running activity loads notifications.html directly, with the id as a
        // query parameter.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open_notification_id", "7002"))
        assertEquals("file:///android_asset/notifications.html?id=7002", shadowOf(webView(controller.get())).lastLoadedUrl)
    }

    @Test fun bootCompletedReachesBootReceiverAndSchedulesSync() {
        // Idling the main looper lets the receiver handle this broadcast before the work is
        // checked.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.ENQUEUED, periodicSync().single().state)
    }
}
