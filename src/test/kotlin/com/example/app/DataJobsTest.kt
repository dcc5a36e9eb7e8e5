/*
 * Tests the data side of the bridge. Bootstrap and delta pulls fill the local database, the
 * dashboard, contract, payment, notification and profile reads are answered from those rows, and
 * writes are queued in the outbox until pushOutbox sends them. Most tests start with signInAndPull
 * so the cached rows exist. Assertions use the fixed counts, ids and amounts of the test data
 * file.
 */
package com.example.app

import android.app.NotificationManager
import com.example.app.notifications.NotificationChannelManager
import com.example.shared.OutboxRepository
import com.example.shared.api.ApiConfig
import com.example.shared.db.VinePlusDb
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8 to 14: sync, dashboard, contracts, payments, notifications, profile, outbox. */
@RunWith(RobolectricTestRunner::class)
class DataJobsTest : BridgeTest() {
    private fun counts() = json(bridge.getDbCounts())

    /**
     * The first bootstrap stores 1 customer, 2 contracts, 1 payment, 3 notifications and 3
     * schedules, and saves 5 sync cursors. A delta fetch right after returns 0 contracts, while a
     * full fetch still returns 2.
     */
    @Test fun firstPullIsFullAndTheNextSendsCursorsForOnlyWhatChanged() {
        signIn()
        assertTrue(json(bridge.triggerBootstrap()).getString("message").startsWith("Bootstrap success"))
        assertEquals(listOf(1, 2, 1, 3, 3), listOf("customer", "contract", "payment", "notification", "schedule").map { counts().getInt(it) })
        assertEquals(5, json(bridge.getSyncState()).length())
        assertEquals(0, json(bridge.fetchRawSyncDelta()).getInt("contracts"))
        assertEquals(2, json(bridge.fetchRawSync()).getInt("contracts"))
        assertTrue(bridge.getBootstrapStatus().startsWith("success @ "))
    }

    /**
     * With the server down, forceResync reports a bootstrap error and every count matches the
     * earlier snapshot, so a failed batch writes nothing.
     */
    @Test fun aFailedBatchLeavesTheDatabaseAsItWas() {
        signInAndPull()
        val before = counts().toString()
        backend.stop()
        assertEquals("error", json(bridge.forceResync()).getString("bootstrap"))
        assertEquals(before, counts().toString())
    }

    /**
     * With the customer row gone, the dashboard has nothing to build from and fails.
     */
    @Test fun clearDatabaseEmptiesTheCachedRows() {
        signInAndPull()
        assertTrue(json(bridge.clearDatabase()).getBoolean("success"))
        assertEquals(0, counts().getInt("contract") + counts().getInt("sync_state") + counts().getInt("customer"))
        assertFalse(json(bridge.getDashboard()).getBoolean("success"))
    }

    /**
     * Of the two contracts the dashboard picks id 3, and its next payment is week 2. Paid amounts
     * come back formatted with a thousands separator, as "10,000".
     */
    @Test fun dashboardShowsActiveContractLowestPendingWeekAndUnreadCount() {
        signInAndPull()
        val d = json(bridge.getDashboard()).getJSONObject("data")
        assertEquals("Ada Obi", d.getJSONObject("customer").getString("full_name"))
        assertEquals(3L, d.getJSONObject("contract").getLong("id"))
        assertEquals("10,000", d.getJSONObject("contract").getString("total_paid_naira"))
        assertEquals(2, d.getJSONObject("next_payment").getInt("week_number"))
        assertEquals("0011223344", d.getJSONObject("payment_account").getString("account_number"))
        assertEquals(2, d.getJSONObject("notifications").getInt("unread_count"))
    }

    /**
     * Total 2 is one active plus one completed contract. Schedules come back in week order 1, 2,
     * 3, and an unknown id such as 99 fails.
     */
    @Test fun contractsListCountsAndDetailCarriesSchedules() {
        signInAndPull()
        val list = json(bridge.getContracts()).getJSONObject("data")
        assertEquals(listOf(2, 1, 1), listOf("total", "active_count", "completed_count").map { list.getInt(it) })
        val c = json(bridge.getContractDetail(3)).getJSONObject("data").getJSONObject("contract")
        assertEquals(listOf(1, 2, 3), (0 until 3).map { c.getJSONArray("schedules").getJSONObject(it).getInt("week_number") })
        assertEquals("10,000", c.getJSONObject("amounts").getString("total_paid_naira"))
        assertFalse(json(bridge.getContractDetail(99)).getBoolean("success"))
    }

    /**
     * One paid and two pending payments are counted, with the paid sum shown as "10,000". The
     * first listed payment is PAY-90, and the payment config points the next payment at schedule
     * 32.
     */
    @Test fun paymentsSummaryFromKoboAndBankAccountForTransfers() {
        signInAndPull()
        val p = json(bridge.getPayments()).getJSONObject("data")
        assertEquals("10,000", p.getJSONObject("summary").getString("paid_amount_naira"))
        assertEquals(listOf(1, 2), listOf("paid_count", "pending_count").map { p.getJSONObject("summary").getInt(it) })
        assertEquals("PAY-90", p.getJSONArray("payments").getJSONObject(0).getString("payment_no"))
        val cfg = json(bridge.getPaymentConfig()).getJSONObject("data")
        assertEquals("Test Bank", cfg.getJSONObject("payment_account").getString("bank_name"))
        assertEquals(32L, cfg.getJSONObject("next_payment").getLong("schedule_id"))
    }

    /**
     * Marking notification 11 read drops unread from 2 to 1 at once and queues one request, which
     * a push then sends. markAllNotificationsRead queues one more. The delta sync runs in the
     * background, so status is polled for up to 50 × 100 ms = 5 s before checking it.
     */
    @Test fun notificationReadMarksAreKeptLocallyQueuedAndPushed() {
        signInAndPull()
        assertTrue(json(bridge.markNotificationRead(11)).getBoolean("success"))
        val n = json(bridge.getNotifications()).getJSONObject("data")
        assertEquals(1, n.getInt("unread_count"))
        assertEquals("/customer/notifications/11/read", json(bridge.getOutboxItems()).getJSONArray("items").getJSONObject(0).getString("path"))
        assertEquals(1, json(bridge.pushOutbox()).getInt("sent"))
        bridge.markAllNotificationsRead()
        assertEquals(0, json(bridge.getNotifications()).getJSONObject("data").getInt("unread_count"))
        assertEquals(1, json(bridge.pushOutbox()).getInt("sent"))
        bridge.triggerDeltaSync()
        repeat(50) { if (bridge.getBootstrapStatus().startsWith("delta running")) Thread.sleep(100) }
        assertTrue(bridge.getBootstrapStatus(), bridge.getBootstrapStatus().contains("notifications(2)"))
    }

    /**
     * The bootstrap posts exactly two notifications, one per channel. A second dispatch fires 0
     * because row 11 already has sys_notified set to 1.
     */
    @Test fun eachUnreadNotificationIsPostedOnceOnItsChannel() {
        signInAndPull()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        assertEquals(2, nm.allNotifications.size)
        assertEquals(NotificationChannelManager.CHANNEL_PAYMENTS, nm.getNotification(1011).channelId)
        assertEquals(NotificationChannelManager.CHANNEL_ALERTS, nm.getNotification(1012).channelId)
        assertEquals(0, json(bridge.dispatchNotifications()).getInt("fired"))
        assertEquals(1L, VinePlusDb.get(app).vinePlusDatabaseQueries.selectAllNotifications().executeAsList().first { it.id == 11L }.sys_notified)
    }

    @Test fun tappingAPostedNotificationOpensThePageOnIt() {
        signInAndPull()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)!!).getNotification(1011)
        // Delivering the intent saved in the notification's PendingIntent sets the pending
        // notification id to "11".
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("11", MainActivity.pendingNotificationId)
    }

    /**
     * Empty strings in updateProfile leave those fields alone, while the new first name updates
     * full_name locally before the push. The uploaded photo's URL sits under the server root (base
     * URL without "api/"), and its bytes re-encode to the same base64. The URL survives a forced
     * resync.
     */
    @Test fun profileLockedFieldsOptimisticEditAndPhotoUpload() {
        signInAndPull()
        val before = json(bridge.getProfile()).getJSONObject("data")
        assertEquals("[\"first_name\",\"last_name\",\"city\"]", before.getJSONArray("locked_fields").toString())
        assertTrue(json(bridge.updateProfile("Adaeze", "", "", "", "", "Trader", "", "", "")).getBoolean("queued"))
        val after = json(bridge.getProfile()).getJSONObject("data")
        assertEquals("Adaeze Obi" to "Trader", after.getString("full_name") to after.getString("occupation"))
        assertEquals(1, json(bridge.pushOutbox()).getInt("sent"))

        val photo = json(bridge.uploadProfilePhoto("data:image/jpeg;base64,/9j/4AAQSkZJRgABAQ==", "me.jpg"))
        val url = photo.getJSONObject("data").getString("image_url")
        assertTrue(url.startsWith(backend.baseUrl.removeSuffix("api/")))
        assertEquals("/9j/4AAQSkZJRgABAQ==", android.util.Base64.encodeToString(java.net.URL(url).readBytes(), android.util.Base64.NO_WRAP))
        bridge.forceResync()
        assertEquals(url, json(bridge.getProfile()).getJSONObject("data").getString("image_url"))
    }

    /**
     * A proxy answers every request with 502 and an HTML body. Both the login and the upload must
     * still return parseable JSON whose message carries the status.
     */
    @Test fun aFailureFromANonJsonReplyIsStillJsonForThePage() {
        signIn()
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        proxy.createContext("/") { ex -> ex.sendResponseHeaders(502, 0); ex.responseBody.use { it.write("<html>Bad gateway</html>".toByteArray()) } }
        proxy.start()
        ApiConfig.setRuntimeOverride("http://127.0.0.1:${proxy.address.port}/api/")
        try {
            for (reply in listOf(bridge.login("08030000001", "1234"), bridge.uploadProfilePhoto("/9j/4AAQ", "me.jpg"))) {
                // No character below a space may appear, so the reply has no raw newlines or other
                // control characters.
                assertTrue(reply, reply.none { it < ' ' })
                assertTrue(json(reply).getString("message").contains("502"))
            }
        } finally {
            // Always stops the proxy. BridgeTest's teardown removes the URL override.
            proxy.stop(0)
        }
    }

    /**
     * A full URL is stored as its path, and items keep their enqueue order. The two known writes
     * are sent. The unknown path stays queued with its error text and 1 attempt, and clearOutbox
     * then empties the queue.
     */
    @Test fun outboxSendsOneBatchAndKeepsFailuresWithTheirMessage() {
        signIn()
        val outbox = OutboxRepository(app)
        outbox.enqueue("POST", "https://host.example/api/mobile/v1/customer/calendar/initiate", null)
        outbox.enqueue("POST", "/customer/unknown", null)
        assertTrue(json(bridge.enqueueTestWrite()).getBoolean("success"))
        val paths = json(bridge.getOutboxItems()).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("path") } }
        assertEquals(listOf("/customer/calendar/initiate", "/customer/unknown", "/customer/profile"), paths)
        assertEquals(2, json(bridge.pushOutbox()).getInt("sent"))
        val left = outbox.listPending().single()
        assertEquals("unsupported push: POST /customer/unknown" to 1L, left.last_error to left.attempts)
        assertEquals("{\"success\":true}", bridge.clearOutbox())
        assertEquals(0, json(bridge.getOutboxItems()).getInt("pending_count"))
    }
}
