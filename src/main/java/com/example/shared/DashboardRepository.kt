/*
 * Builds a dashboard response JSON string entirely from locally stored VinePlusDb rows: the
 * customer, contracts, payment schedules, unread notification count and payment account. readAll
 * is the single entry point. It picks one contract, derives paid and pending counts and the next
 * pending installment from that contract's schedules, and hands each JSON section to a private
 * builder. The payment account comes from the database first and from a legacy SharedPreferences
 * JSON blob second. Failures become null from readAll, or an empty object for the payment account.
 */
package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.Contract
import com.example.shared.db.Customer
import com.example.shared.db.Schedule
import com.example.shared.db.VinePlusDb
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single-dimension cache. Reads via [VinePlusDb] and returns the full dashboard
 * response JSON assembled from the cached rows.
 */
class DashboardRepository(context: Context) {

    /**
     * Only the application context is kept, so the repository holds no reference to a
     * shorter-lived Activity that may have been passed in.
     */
    private val appContext = context.applicationContext

    // Legacy SharedPreferences fallback.
    private val legacyCache = appContext.getSharedPreferences("vp_dashboard_cache", Context.MODE_PRIVATE)

    /** Assemble the response shape from cache. Never throws — returns null on miss/failure. */
    fun readAll(): String? = try {
        // The database is fetched through VinePlusDb.get on each read. With no customer row, the
        // whole read counts as a miss and returns null, even if contracts exist.
        val q = VinePlusDb.get(appContext).vinePlusDatabaseQueries
        val cust = q.selectCustomer().executeAsOneOrNull()
        if (cust == null) {
            null
        } else {
            val contracts = q.selectAllContracts().executeAsList()
            // Prefer the active contract, otherwise fall back to the first one.
            val active = contracts.firstOrNull { it.status == "active" } ?: contracts.firstOrNull()

            // Build response shape
            val data = JSONObject()
            data.put("greeting", greeting())
            data.put("customer", customerJson(cust))

            // has_active_contract is false only when there are no contract rows at all. A
            // non-active first contract still takes the else branch and reports true.
            if (active == null) {
                data.put("has_active_contract", false)
                data.put("contract", JSONObject.NULL)
                data.put("next_payment", JSONObject.NULL)
                data.put("recent_payments", JSONArray())
                data.put("payment_account", paymentAccountFromCache())
                data.put("notifications", notificationJson(q.selectUnreadCount().executeAsOne()))
            } else {
                val schedules = q.selectSchedulesByContract(active.id).executeAsList()
                // These schedule-based counts reach the JSON only when the contract row has no
                // stored paid_count or pending_count.
                val paidCount = schedules.count { it.status == "paid" }
                val pendingCount = schedules.count { it.status == "pending" }
                // The pending row with the lowest week_number wins, and a null week counts as 0.
                // For pending weeks null, 3 and 5, the null-week row is chosen. With no pending
                // rows the result is null, and next_payment becomes JSON null.
                val next = schedules.filter { it.status == "pending" }.minByOrNull { (it.week_number ?: 0L) }
                data.put("has_active_contract", true)
                data.put("contract", contractJson(active, paidCount, pendingCount))
                data.put("next_payment", nextPaymentJson(next))
                data.put("recent_payments", JSONArray()) // recent payments are not cached
                data.put("payment_account", paymentAccountFromCache())
                data.put("notifications", notificationJson(q.selectUnreadCount().executeAsOne()))
            }

            // These flags are fixed values and do not depend on how old the cached rows are.
            val meta = JSONObject().apply {
                put("online", true)
                put("from_cache", true)
                put("stale", false)
                put("source", "db")
            }

            JSONObject().apply {
                put("success", true)
                put("data", data)
                put("meta", meta)
            }.toString()
        }
    } catch (t: Throwable) {
        // Any Throwable, from the database or from JSON building, is logged and turned into null
        // rather than rethrown.
        Log.e("DashboardRepository", "read failed", t)
        null
    }

    private fun greeting(): String {
        // Uses the device's local hour: 0–11 gives morning, 12–16 afternoon and 17–23 evening, so
        // 16:59 still reads afternoon.
        val h = LocalTime.now().hour
        return when {
            h < 12 -> "Good morning"
            h < 17 -> "Good afternoon"
            else -> "Good evening"
        }
    }

    private fun customerJson(c: Customer): JSONObject {
        val fullName = c.full_name ?: c.first_name ?: "Customer"
        val firstName = c.first_name ?: ""
        val lastName = c.last_name ?: ""
        return JSONObject().apply {
            put("id", c.id)
            put("customer_no", c.customer_no ?: "")
            put("first_name", firstName)
            put("last_name", lastName)
            put("full_name", fullName)
            put("phone", c.phone ?: "")
            put("email", c.email ?: JSONObject.NULL)
            put("image_url", c.image_url ?: JSONObject.NULL)
            // The initial is the uppercased first character of first_name, so ada gives A. A null
            // first_name gives C from Customer, and an empty one also falls through to C.
            put("initial", (c.first_name ?: "Customer").firstOrNull()?.toString()?.uppercase() ?: "C")
            put("calendar_reminder_initiated_at", c.calendar_reminder_initiated_at ?: JSONObject.NULL)
            put("updated_at", c.updated_at ?: JSONObject.NULL)
        }
    }

    private fun contractJson(c: Contract, paidCount: Int, pendingCount: Int): JSONObject {
        val total = c.total_amount_naira ?: "0"
        val outstanding = c.outstanding_balance_naira ?: "0"
        // A stored total_paid_naira wins. Otherwise the value is derived from the total and
        // outstanding strings after their "0" defaults are applied.
        val totalPaid = c.total_paid_naira ?: computeTotalPaid(total, outstanding)
        val actualPaidCount = (c.paid_count ?: paidCount.toLong()).toInt()
        val actualPendingCount = (c.pending_count ?: pendingCount.toLong()).toInt()

        return JSONObject().apply {
            put("id", c.id)
            put("contract_no", c.contract_no ?: "")
            put("product_name", c.product_name ?: "Product")
            put("product_model", c.product_model ?: JSONObject.NULL)
            put("status", c.status ?: "")
            put("total_amount_naira", total)
            put("outstanding_balance_naira", outstanding)
            put("weekly_amount_naira", c.weekly_amount_naira ?: "0")
            put("progress_percent", c.progress_percent ?: 0.0)
            put("tenure_weeks", c.tenure_weeks ?: 0L)
            put("paid_count", actualPaidCount)
            put("pending_count", actualPendingCount)
            put("total_paid_naira", totalPaid)
            put("next_due_date_short", c.next_due_date_short ?: JSONObject.NULL)
            put("updated_at", c.updated_at ?: JSONObject.NULL)
        }
    }

    private fun nextPaymentJson(s: Schedule?): Any {
        if (s == null) return JSONObject.NULL

        return JSONObject().apply {
            put("schedule_id", s.id)
            put("week_number", s.week_number ?: 0L)
            put("amount_naira", s.amount_naira ?: "0")
            put("due_date", s.due_date ?: JSONObject.NULL)
            put("due_date_short", s.due_date_short ?: JSONObject.NULL)
            put("status", s.status ?: "")
        }
    }

    private fun notificationJson(unreadCount: Long): JSONObject {
        return JSONObject().apply {
            put("unread_count", unreadCount)
        }
    }

    /** Read payment account from the DB cache table if present. Falls back to legacy prefs. */
    private fun paymentAccountFromCache(): JSONObject {
        // 1) Try the database
        runCatching {
            val q = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val pa = q.selectPaymentAccount().executeAsOneOrNull()
            if (pa != null) {
                // This return leaves paymentAccountFromCache itself, because runCatching is
                // inline. Any exception in the database read is swallowed, and control drops to
                // the prefs fallback.
                return JSONObject().apply {
                    put("account_number", pa.account_number ?: "")
                    put("account_name", pa.account_name ?: "")
                    put("bank_name", pa.bank_name ?: "")
                }
            }
        }

        // 2) Fallback: legacy SharedPreferences JSON
        return try {
            // A missing dashboard_json key, an unparsable blob, or a blob without
            // data.payment_account each yields an empty object.
            val cached = legacyCache.getString("dashboard_json", null) ?: return JSONObject()
            val root = JSONObject(cached)
            root.optJSONObject("data")?.optJSONObject("payment_account") ?: JSONObject()
        } catch (_: Throwable) {
            JSONObject()
        }
    }

    private fun computeTotalPaid(total: String, outstanding: String): String {
        return try {
            // Commas are stripped before parsing. A value with a decimal point or other text fails
            // toLongOrNull and counts as 0.
            val target = total.replace(",", "").toLongOrNull() ?: 0L
            val bal = outstanding.replace(",", "").toLongOrNull() ?: 0L
            // For example, total 150,000 and outstanding 45,000 give 105000, formatted with
            // default-locale grouping as 105,000. An outstanding above the total clamps to 0.
            val paid = (target - bal).coerceAtLeast(0L)
            String.format("%,d", paid)
        } catch (_: Throwable) { "0" }
    }
}
