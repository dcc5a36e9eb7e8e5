/*
 * Builds JSON strings for a contract detail view and a contract list from locally cached rows read
 * through the VinePlusDb queries. Each method maps nullable columns to fixed defaults (empty
 * string, "0", zero or JSONObject.NULL) and wraps the result in a success envelope. detail joins
 * one contract row with its schedule rows, while list adds status tallies and a meta block. Both
 * return null instead of throwing, so callers must treat null as nothing to show. The only state
 * kept between calls is the application context.
 */
package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.VinePlusDb
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON response builder for the Contracts screens.
 *
 * Reads from the SQLite cache and emits the contract data wrapped in
 * `{ success, data, meta }`.
 */
class ContractsRepository(context: Context) {

    /**
     * The application context is kept rather than the one passed in, so the repository does not
     * hold a reference to a shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext

    fun detail(id: Long): String? {
        return try {
            val q = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            // A missing contract returns null before any JSON is built, which is the same result
            // as a failure, so callers cannot tell the two apart.
            val c = q.selectContractById(id).executeAsOneOrNull() ?: return null
            val schedules = q.selectSchedulesByContract(id).executeAsList()

            val schedJson = JSONArray()
            // Each schedule row becomes one JSON object in query order. Numeric columns default to
            // 0 and text amounts to "0", while absent dates and paid_at are emitted as JSON null.
            for (sc in schedules) schedJson.put(JSONObject().apply {
                put("id", sc.id)
                put("week_number", sc.week_number?.toInt() ?: 0)
                put("due_date", sc.due_date ?: JSONObject.NULL)
                put("due_date_short", sc.due_date_short ?: JSONObject.NULL)
                put("amount_kobo", sc.amount_kobo ?: 0L)
                put("amount_naira", sc.amount_naira ?: "0")
                put("paid_amount_kobo", sc.paid_amount_kobo ?: 0L)
                put("paid_amount_naira", sc.paid_amount_naira ?: "0")
                put("status", sc.status ?: "")
                put("paid_at", sc.paid_at ?: JSONObject.NULL)
            })

            val total = c.total_amount_naira ?: "0"
            val outstanding = c.outstanding_balance_naira ?: "0"
            // Without a stored value, total paid is derived as total minus outstanding.
            val totalPaid = c.total_paid_naira ?: run {
                // Stored naira strings use comma grouping, so commas are stripped before parsing.
                // A value with decimals or other characters fails toLongOrNull and counts as 0.
                // For example, total "120,000" and outstanding "45,000" give 75000, formatted as
                // "75,000".
                val tv = total.replace(",", "").toLongOrNull() ?: 0L
                val ov = outstanding.replace(",", "").toLongOrNull() ?: 0L
                // coerceAtLeast stops the result going negative when outstanding exceeds total,
                // and Locale.US fixes comma grouping whatever the device locale.
                NumberFormat.getIntegerInstance(Locale.US).format((tv - ov).coerceAtLeast(0))
            }

            val contract = JSONObject().apply {
                put("id", c.id)
                put("contract_no", c.contract_no ?: "")
                put("status", c.status ?: "")
                put("progress_percent", c.progress_percent ?: 0.0)
                put("tenure_weeks", c.tenure_weeks?.toInt() ?: 0)
                // When the stored count is null, the value falls back to the number of schedules
                // whose status is exactly "paid".
                put("paid_count", c.paid_count?.toInt() ?: schedules.count { it.status == "paid" })
                put("next_due_date_short", c.next_due_date_short ?: JSONObject.NULL)
                put("schedules", schedJson)
                put("product", JSONObject().apply {
                    put("name", c.product_name ?: "")
                    put("model", c.product_model ?: JSONObject.NULL)
                })
                put("amounts", JSONObject().apply {
                    put("total_naira", total)
                    put("total_paid_naira", totalPaid)
                    put("outstanding_naira", outstanding)
                    put("weekly_naira", c.weekly_amount_naira ?: "0")
                })
            }

            // Unlike the list response, this envelope carries no meta object.
            JSONObject().apply {
                put("success", true)
                put("data", JSONObject().apply { put("contract", contract) })
            }.toString()
        } catch (e: Throwable) {
            // Any failure is logged and reported as no data.
            Log.e("ContractsRepository", "detail failed", e)
            null
        }
    }

    fun list(): String? {
        return try {
            val q = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val rows = q.selectAllContracts().executeAsList()
            // An empty table yields null, not an envelope with an empty contracts array.
            if (rows.isEmpty()) return null

            var active = 0
            var completed = 0
            val arr = JSONArray()
            for (c in rows) {
                // Only the exact strings "active" and "completed" are tallied. Any other status
                // counts only toward total.
                if (c.status == "active") active++
                if (c.status == "completed") completed++
                arr.put(JSONObject().apply {
                    put("id", c.id)
                    put("contract_no", c.contract_no ?: "")
                    put("product_name", c.product_name ?: "")
                    put("product_model", c.product_model ?: JSONObject.NULL)
                    put("status", c.status ?: "")
                    put("outstanding_balance_naira", c.outstanding_balance_naira ?: "0")
                    put("total_amount_naira", c.total_amount_naira ?: "0")
                    put("weekly_amount_naira", c.weekly_amount_naira ?: "0")
                    put("progress_percent", c.progress_percent ?: 0.0)
                    put("tenure_weeks", c.tenure_weeks?.toInt() ?: 0)
                    put("next_due_date_short", c.next_due_date_short ?: JSONObject.NULL)
                })
            }

            JSONObject().apply {
                put("success", true)
                put("data", JSONObject().apply {
                    put("contracts", arr)
                    put("total", rows.size)
                    put("active_count", active)
                    put("completed_count", completed)
                })
                // These meta values are constants here and are not derived from any connectivity
                // or freshness check.
                put("meta", JSONObject().apply {
                    put("online", true)
                    put("from_cache", true)
                    put("stale", false)
                    put("source", "db")
                })
            }.toString()
        } catch (e: Throwable) {
            // Any failure is logged and reported as no data.
            Log.e("ContractsRepository", "list failed", e)
            null
        }
    }
}
