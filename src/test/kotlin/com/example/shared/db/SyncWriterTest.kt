/*
 * Checks that SyncWriter.writeBootstrap stores every domain of a decoded sync/batch pull
 * (customer, contracts with schedules, payments, notifications, payment account) together with the
 * sync cursor, starting from a reset database.
 */
package com.example.shared.db

import com.example.shared.api.customer.SyncBatchResponse
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWriterTest {
    /**
     * One reply in the shape of sync/batch, with a single item in each domain and two schedules on
     * the contract.
     */
    private val reply = """
        {"success":true,"synced_at":"2026-01-05T10:00:00Z","push_results":[],
         "pull":{
          "profile":{"id":7,"customer_no":"C-7","first_name":"Ada","last_name":"Obi","full_name":"Ada Obi","phone":"08030000001","status":"active"},
          "contracts":[{"id":3,"contract_no":"VP-3","status":"active","total_amount_naira":"150,000",
            "schedules":[{"id":31,"week_number":1,"due_date":"2026-01-12","amount_kobo":500000,"status":"paid"},
                         {"id":32,"week_number":2,"due_date":"2026-01-19","amount_kobo":500000,"status":"pending"}]}],
          "payments":[{"id":90,"payment_no":"PAY-90","amount_naira":"5,000","status":"verified"}],
          "notifications":[{"id":11,"title":"Payment received","read":true,"action_required":false}],
          "payment_account":{"bank_name":"Test Bank","account_number":"0011223344","account_name":"Collections"}}}
    """.trimIndent()

    /**
     * Resetting before each test keeps earlier rows out of the executeAsOne checks, which fail
     * when more than one row matches.
     */
    @Before fun fresh() = VinePlusDb.reset()

    @Test fun writesEveryDomainOfADecodedPull() {
        // Unknown keys are ignored so that fields the response classes don't declare do not abort
        // decoding.
        val response = Json { ignoreUnknownKeys = true }.decodeFromString(SyncBatchResponse.serializer(), reply)
        val db = VinePlusDb.get(RuntimeEnvironment.getApplication())
        // syncedAt must be present for the !! to pass; it becomes the contracts cursor checked at
        // the end.
        SyncWriter.writeBootstrap(db, response.pull, response.syncedAt!!)

        val q = db.vinePlusDatabaseQueries
        assertEquals("Ada Obi", q.selectCustomer().executeAsOne().full_name)
        assertEquals("VP-3", q.selectContractById(3).executeAsOne().contract_no)
        assertEquals(listOf(31L, 32L), q.selectSchedulesByContract(3).executeAsList().map { it.id })
        // The payment's id 90 is stored as server_id.
        assertEquals(90L, q.selectAllPayments().executeAsOne().server_id)
        val n = q.selectAllNotifications().executeAsOne()
        // JSON true is stored as 1, and sys_notified, which the reply lacks, starts at 0.
        assertEquals(1L to 0L, n.read to n.sys_notified)
        assertEquals("0011223344", q.selectPaymentAccount().executeAsOne().account_number)
        assertEquals("2026-01-05T10:00:00Z", q.selectSyncStateByDomain("contracts").executeAsOne())
    }
}
