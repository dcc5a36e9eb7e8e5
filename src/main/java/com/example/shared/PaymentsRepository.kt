package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.Contract
import com.example.shared.db.Payment
import com.example.shared.db.Schedule
import com.example.shared.db.VinePlusDatabaseQueries
import com.example.shared.db.VinePlusDb
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-first Payments screen reader.
 *
 * Reads the most recent active contract + its schedules + payments from
 * SQLDelight and emits the JSON envelope the bridge expects:
 *
 *     { success, data: { has_active_contract, contract, summary,
 *                        schedules, payments },
 *       meta: { online, from_cache, stale, source } }
 *
 * Mapping notes:
 *  - schedules.amount_naira / paid_amount_naira are passed through as
 *    JSON STRINGS (e.g. "5000").
 *  - Payments are NOT week-filtered locally.
 *  - meta.stale is always false.
 *  - No active contract → returns `has_active_contract: false` with
 *    empty schedules + summary count=0.
 *
 * Returns null on local errors so callers can fall through to the network
 * fetch.
 */
class PaymentsRepository(context: Context) {

    // Hold applicationContext only — never retain an Activity/Composable.
    private val ctx: Context = context.applicationContext

    /**
     * Build the JSON envelope for the payments bridge call, or
     * null if we have no local cache to serve from.
     */
    fun list(): String? =
        try {
            val db = VinePlusDb.get(ctx)
            val q = db.vinePlusDatabaseQueries

            // Local-first cache is only "ready" once we've snapshotted the
            // customer at least once — otherwise we can't trust the emptiness
            // of the contract table as "no active contract".
            val customer = q.selectCustomer().executeAsOneOrNull() ?: return null

            // Status must equal "active" exactly, so a NULL or differently cased status never
            // counts. With no match, maxByOrNull yields null and the empty response is built.
            val activeContracts = q.selectAllContracts().executeAsList().filter { it.status == "active" }
            // Pick the active contract with the highest id.
            val contract = activeContracts.maxByOrNull { it.id }

            val dataJson = if (contract == null) {
                // The empty response keeps the same keys as the active one, so readers can rely on
                // every field being present.
                buildEmptyResponse()
            } else {
                buildActiveResponse(contract, q)
            }

            // This meta block matches the one in config() field for field.
            val meta = JSONObject().apply {
                put("online", true)
                put("from_cache", true)
                put("stale", false)
                put("source", "db")
            }

            JSONObject().apply {
                put("success", true)
                put("data", dataJson)
                put("meta", meta)
            }.toString()
        } catch (t: Throwable) {
            // Any failure, whether a query, a mapping or a JSON error, ends here as null rather
            // than propagating.
            Log.e("PaymentsRepository", "read failed", t)
            null
        }

    /**
     * Build the JSON envelope for the payments config bridge call,
     * or null if we have no local cache yet.
     *
     * Config holds the payment-account block needed to render manual bank-
     * transfer pages: customer identity, current contract reference, the
     * next pending instalment (or null if none is pending),
     * and the `payment_account` fields.
     *
     * `payment_account` is loaded from the local payment account row and
     * falls back to defaults only if that row is missing.
     *
     * `virtual_account` stays hard-coded disabled.
     */
    fun config(): String? =
        try {
            val db = VinePlusDb.get(ctx)
            val q = db.vinePlusDatabaseQueries

            // This uses the same readiness gate as list(): with no customer row there is no local
            // cache to serve, so returning null sends the caller to the network.
            val customer = q.selectCustomer().executeAsOneOrNull() ?: return null

            val activeContracts = q.selectAllContracts().executeAsList().filter { it.status == "active" }
            val contract = activeContracts.maxByOrNull { it.id }

            // Pick the lowest-week schedule that hasn't been paid yet;
            // a NULL week_number counts as week 0.
            val nextPayment = if (contract != null) {
                // Ties on week number keep the first row in query order, because minByOrNull
                // returns the first minimum.
                q.selectSchedulesByContract(contract.id).executeAsList()
                    .filter { it.status == "pending" }
                    .minByOrNull { it.week_number ?: 0L }
                    ?.let { s ->
                        JSONObject().apply {
                            put("schedule_id", s.id)
                            put("week_number", s.week_number?.toInt() ?: 0)
                            // NULL amount_naira → "0"
                            put("amount_naira", s.amount_naira ?: "0")
                            // The kobo amount goes out as a number, while amount_naira stays a
                            // string.
                            put("amount_kobo", s.amount_kobo ?: 0L)
                            put("due_date", s.due_date ?: JSONObject.NULL)
                            put("due_date_short", s.due_date_short ?: JSONObject.NULL)
                        }
                    }
            } else null

            // Bank details come from the cached payment account row when
            // present; a failed read is treated like a missing row and the
            // defaults are used.
            val paymentAccount = try {
                // This read has its own catch, so a failure here only swaps in the default bank
                // details instead of failing the whole config call.
                q.selectPaymentAccount().executeAsOneOrNull()
            } catch (_: Throwable) { null }
            val paymentAccountJson = JSONObject().apply {
                put("bank_name",       paymentAccount?.bank_name ?: "Access Bank")
                put("account_number",  paymentAccount?.account_number ?: "0123456789")
                put("account_name",    paymentAccount?.account_name ?: "VinePlus BNPL Collection")
            }

            val data = JSONObject().apply {
                put(
                    "customer",
                    JSONObject().apply {
                        // NULL identity fields become "" rather than JSON null.
                        put("phone", customer.phone ?: "")
                        put("full_name", customer.full_name ?: "")
                    },
                )
                put(
                    "contract",
                    if (contract == null) JSONObject.NULL else JSONObject().apply {
                        put("id", contract.id)
                        put("contract_no", contract.contract_no ?: "")
                    },
                )
                put("next_payment", nextPayment ?: JSONObject.NULL)
                put("payment_account", paymentAccountJson)
                put(
                    "virtual_account",
                    JSONObject().apply {
                        put("enabled", false)
                        put("fee_naira", 50)
                        put("message", "Auto-Pay Virtual Account is coming soon")
                    },
                )
            }

            // This meta block matches the one in list(); change both together.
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
        } catch (t: Throwable) {
            Log.e("PaymentsRepository", "config failed", t)
            null
        }

    private fun buildEmptyResponse(): JSONObject = JSONObject().apply {
        put("has_active_contract", false)
        put("contract", JSONObject.NULL)
        put(
            "summary",
            JSONObject().apply {
                put("paid_count", 0)
                put("pending_count", 0)
                put("paid_amount_naira", "0")
                put("outstanding_naira", "0")
            },
        )
        put("schedules", JSONArray())
        put("payments", JSONArray())
    }

    private fun buildActiveResponse(contract: Contract, q: VinePlusDatabaseQueries): JSONObject {
        val schedules = q.selectSchedulesByContract(contract.id).executeAsList()
        // Every cached payment is emitted, not just those tied to the chosen contract.
        val payments = q.selectAllPayments().executeAsList()

        // contract.paid_count / pending_count may be NULL — count from the
        // just-fetched schedules in that case.
        val paidCount = (contract.paid_count ?: schedules.count { it.status == "paid" }.toLong()).toInt()
        val pendingCount = (contract.pending_count ?: schedules.count { it.status == "pending" }.toLong()).toInt()
        // Prefer `total_paid_naira`, falling back to summing per-schedule
        // paid_amount_kobo.
        val paidAmountNaira = contract.total_paid_naira
            ?: formatNairaFromKobo(schedules.sumOf { it.paid_amount_kobo ?: 0L })

        val contractJson = JSONObject().apply {
            put("id", contract.id)
            put("contract_no", contract.contract_no ?: "")
            put("product_name", contract.product_name ?: "Product")
            put("tenure_weeks", contract.tenure_weeks ?: 0L)
            put("weekly_amount_naira", contract.weekly_amount_naira ?: "0")
        }

        val summaryJson = JSONObject().apply {
            put("paid_count", paidCount)
            put("pending_count", pendingCount)
            put("paid_amount_naira", paidAmountNaira)
            put("outstanding_naira", contract.outstanding_balance_naira ?: "0")
        }

        // Array order follows the query's row order.
        val schedulesArr = JSONArray().apply { schedules.forEach { put(it.toBridgeJson()) } }
        val paymentsArr = JSONArray().apply { payments.forEach { put(it.toBridgeJson()) } }

        return JSONObject().apply {
            put("has_active_contract", true)
            put("contract", contractJson)
            put("summary", summaryJson)
            put("schedules", schedulesArr)
            put("payments", paymentsArr)
        }
    }

    private fun Schedule.toBridgeJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("week_number", week_number ?: 0L)
        put("due_date", due_date ?: JSONObject.NULL)
        put("due_date_short", due_date_short ?: JSONObject.NULL)
        // Amounts are serialized as STRING.
        put("amount_naira", amount_naira ?: "0")
        // paid_amount_naira can be NULL on pending rows → "0".
        put("paid_amount_naira", paid_amount_naira ?: "0")
        put("status", status ?: "")
        // NULL on pending rows → JSONObject.NULL sentinel.
        put("paid_at_short", paid_at ?: JSONObject.NULL)
    }

    private fun Payment.toBridgeJson(): JSONObject = JSONObject().apply {
        // A payment without a server_id is emitted with id 0, so several rows can share that id.
        put("id", server_id ?: 0L)
        put("payment_no", payment_no)
        put("amount_naira", amount_naira ?: "0")
        put("status", status ?: "")
        put("method", method ?: JSONObject.NULL)
        put("reference", reference ?: JSONObject.NULL)
        put("created_at_short", created_at ?: JSONObject.NULL)
        put("verified_at_short", verified_at ?: JSONObject.NULL)
    }

    /**
     * Kotlin Long division — truncates toward zero, so -123 kobo → "-1"
     * (not "-2" like floor division would).
     */
    private fun formatNairaFromKobo(kobo: Long): String {
        // Long division drops the sub-naira remainder, so 1234599 kobo gives 12345 naira. The
        // "%,d" format adds grouping separators from the default locale, so this becomes "12,345"
        // in an English locale.
        val naira = kobo / 100L
        return String.format("%,d", naira)
    }
}
