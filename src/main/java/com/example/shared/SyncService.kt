package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.SyncApi
import com.example.shared.api.customer.SyncBatchRequest
import com.example.shared.db.SyncWriter
import com.example.shared.db.VinePlusDb
import io.ktor.client.HttpClient
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Triggers bootstrap & delta sync via SyncApi, writes entities to SQLDelight.
 * Domain since timestamps are read directly from DB and sent with each batch request.
 *
 * Uses its own [HttpClient] created by [ApiClient].
 * [appContext] is applied to every DB access so the correct database file is
 * used regardless of which Activity context was passed in.
 */
class SyncService(context: Context) {
    /** Application-scoped context. */
    private val appContext = context.applicationContext
    private val authStore  = AuthStore(appContext)
    private val client: HttpClient = ApiClient.create()
    private val api = SyncApi(client)

    // Observable sync status for debugging
    @Volatile
    private var lastBootstrapStatus: String = "never"

    /**
     * Reads the stored domain-level since timestamps from the local SQLDelight database.
     * Returns an empty map on first launch (no rows yet) or when reading fails,
     * which requests a full pull.
     *
     * NEVER returns dummy timestamps — only real stored values or empty map.
     */
    private fun readSinceMap(): Map<String, String> = try {
        VinePlusDb.get(appContext).vinePlusDatabaseQueries
            .selectSyncState()
            .executeAsList()
            .associate { it.domain to it.last_synced_at }
    } catch (e: Throwable) {
        // Any failure, including a missing table, degrades to an empty map and therefore to a full
        // pull.
        Log.w("SyncService", "readSinceMap failed — falling back to full pull", e)
        emptyMap()
    }

    /**
     * Launches a bootstrap pull on a background coroutine scope so that callers on
     * the main thread never block.
     */
    fun triggerBootstrap() {
        // The status is set before launching, so getBootstrapStatus reports "running" at once
        // rather than after the coroutine starts.
        lastBootstrapStatus = "running"
        // Each call builds its own scope that nothing keeps or cancels, so the pull runs to the
        // end even if the caller goes away. Calls that overlap run side by side, and each one
        // writes to the database and the status.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val token = authStore.getToken()
                if (token.isNullOrBlank()) {
                    lastBootstrapStatus = "no-token"
                    return@launch
                }
                val since = readSinceMap()   // {} on first launch → full pull
                val response = api.batch(token, SyncBatchRequest(since, emptyList()))

                // DIAGNOSTIC: Save counts to SharedPreferences
                try {
                    val prefs = appContext.getSharedPreferences("vp_sync_diag", Context.MODE_PRIVATE)
                    // apply() writes asynchronously, so a failure to persist is not caught here.
                    prefs.edit()
                        .putInt("last_contracts", response.pull.contracts.size)
                        .putInt("last_schedules_total", response.pull.contracts.sumOf { it.schedules?.size ?: 0 })
                        .putInt("last_first_contract_schedules", response.pull.contracts.firstOrNull()?.schedules?.size ?: -1)
                        .putLong("last_saved_at", System.currentTimeMillis())
                        .apply()
                } catch (e: Throwable) {
                    Log.e("SyncDiag", "save failed", e)
                }

                // DIAGNOSTIC: Log parsed data size before writing to DB.
                try {
                    val contractCount = response.pull.contracts.size
                    val scheduleCount = response.pull.contracts.sumOf { it.schedules?.size ?: 0 }
                    Log.d("SyncDiag", "contracts=$contractCount totalSchedules=$scheduleCount")
                    // Only the first three contracts are logged, which keeps the log size bounded
                    // on large pulls.
                    response.pull.contracts.take(3).forEach {
                        Log.d("SyncDiag", "  cid=${it.id} scheds=${it.schedules?.size ?: 0}")
                    }

                } catch (e: Throwable) {
                    Log.e("SyncDiag", "diag failed: ${e.message}", e)
                }

                // The diagnostics above run before this check, so their counts are recorded even
                // when the server reports failure.
                if (!response.success) {
                    lastBootstrapStatus = "server-error"
                    return@launch
                }
                // The device clock is used only when the server sends no syncedAt. It is then the
                // value handed to writeBootstrap.
                val syncedAt = response.syncedAt
                    ?: OffsetDateTime.now().toString()
                SyncWriter.writeBootstrap(
                    VinePlusDb.get(appContext),
                    response.pull,
                    syncedAt,
                )
                lastBootstrapStatus = "success @ $syncedAt"
            } catch (e: Throwable) {
                // A null exception message is shown as "unknown" so the status never ends in
                // "null".
                lastBootstrapStatus = "error: ${e.message ?: "unknown"}"
                Log.e("SyncService", "Bootstrap failed", e)
            }
        }
    }

    /**
     * Returns the last bootstrap sync status for debugging.
     */
    fun getBootstrapStatus(): String = lastBootstrapStatus

    /**
     * Lightweight check whether any domain changed since the stored timestamps.
     * Returns: changed | no-change | no-token | error.
     */
    fun peekSync(): String = try {
        val token = authStore.getToken()
        if (token.isNullOrBlank()) "no-token" else {
            val since = readSinceMap()
            // This blocks the calling thread until the peek returns. Dispatchers.IO only moves the
            // network call off that thread; it does not free the caller.
            val peekResult = kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                api.peek(token, since)
            }
            if (peekResult.changed) "changed" else "no-change"
        }
    } catch (e: Throwable) {
        Log.e("SyncService", "peekSync failed", e)
        "error"
    }

    /**
     * Push pending Outbox writes to backend.
     * Returns the number of sent items, or 0 on failure.
     */
    fun pushOutboxSync(): Int = try {
        val raw = OutboxPushService(appContext).pushAll()
        val json = org.json.JSONObject(raw)
        // A missing "success" key counts as false. The result is 0 both for failures and for an
        // empty outbox, so 0 alone does not mean an error.
        if (json.optBoolean("success", false)) json.optInt("sent", 0) else 0
    } catch (e: Throwable) {
        Log.e("SyncService", "pushOutboxSync failed", e)
        0
    }

    /**
     * Blocking bootstrap pull.
     * Returns: success | no-token | server-error | error.
     */
    fun bootstrapSync(): String = try {
        lastBootstrapStatus = "running"
        val token = authStore.getToken()
        if (token.isNullOrBlank()) {
            lastBootstrapStatus = "no-token"
            "no-token"
        } else {
            val since = readSinceMap()   // {} on first launch → full pull
            val response = kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                api.batch(token, SyncBatchRequest(since, emptyList()))
            }
            if (!response.success) {
                lastBootstrapStatus = "server-error"
                "server-error"
            } else {
                val syncedAt = response.syncedAt ?: OffsetDateTime.now().toString()
                SyncWriter.writeBootstrap(
                    VinePlusDb.get(appContext),
                    response.pull,
                    syncedAt,
                )
                lastBootstrapStatus = "success @ $syncedAt"
                "success"
            }
        }
    } catch (e: Throwable) {
        lastBootstrapStatus = "error: ${e.message ?: "unknown"}"
        Log.e("SyncService", "bootstrapSync failed", e)
        "error"
    }

    /**
     * Triggers a delta sync on a background coroutine scope so that callers on
     * the main thread never block.
     */
    fun triggerDeltaSync() {
        lastBootstrapStatus = "delta running"
        // A fresh scope is built per call, as in triggerBootstrap, so overlapping delta and
        // bootstrap jobs share and overwrite the same status field.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val token = authStore.getToken()
                if (token.isNullOrBlank()) {
                    lastBootstrapStatus = "delta: no-token"
                    return@launch
                }
                val sinceMap = readSinceMap()   // {} or real timestamps per domain
                val response = api.batch(token, SyncBatchRequest(sinceMap, emptyList()))

                if (!response.success) {
                    lastBootstrapStatus = "delta: server-error"
                    return@launch
                }
                val syncedAt = response.syncedAt
                    ?: OffsetDateTime.now().toString()
                SyncWriter.writeBootstrap(
                    VinePlusDb.get(appContext),
                    response.pull,
                    syncedAt,
                )

                // Record what was updated for visibility
                val domains = listOfNotNull(
                    response.pull.profile?.let { "profile" },
                    response.pull.contracts.takeIf { it.isNotEmpty() }?.let { "contracts(${it.size})" },
                    response.pull.payments.takeIf { it.isNotEmpty() }?.let { "payments(${it.size})" },
                    response.pull.notifications.takeIf { it.isNotEmpty() }?.let { "notifications(${it.size})" },
                ).joinToString(",")

                // An empty domain list is shown as "no-change". Otherwise it reads, for example,
                // "contracts(2),payments(1)"; profile is listed whenever it is non-null.
                lastBootstrapStatus = "delta ok @ $syncedAt [${domains.ifEmpty { "no-change" }}]"
            } catch (e: Throwable) {
                lastBootstrapStatus = "delta error: ${e.message ?: "unknown"}"
                Log.e("SyncService", "Delta sync failed", e)
            }
        }
    }

    /**
     * Diagnostic method: Returns a summary of a sync batch response as a JSON string.
     * Error messages are escaped so the result stays valid JSON.
     */
    fun fetchRawDiagnostics(useDelta: Boolean = false): String = try {
        val token = authStore.getToken()
        if (token.isNullOrBlank()) {
            "{\"error\":\"no-token\"}"
        } else {
            // Without useDelta the since map is empty, which requests a full pull regardless of
            // stored timestamps.
            val since = if (useDelta) readSinceMap() else emptyMap()
            val response = kotlinx.coroutines.runBlocking(Dispatchers.IO) {
                api.batch(token, SyncBatchRequest(since, emptyList()))
            }

            val totalSchedules = response.pull.contracts.sumOf { it.schedules?.size ?: 0 }
            val contractsWithSchedules = response.pull.contracts.size
            val firstContractSchedules = response.pull.contracts.firstOrNull()?.schedules?.size ?: -1
            // -1L marks that there are no contracts or no schedules on the first one.
            val sampleFirstSchedId = response.pull.contracts.firstOrNull()?.schedules?.firstOrNull()?.id ?: -1L

            // Return parsed summary as JSON
            "{\"contracts\":$contractsWithSchedules,\"total_schedules\":$totalSchedules,\"first_contract_schedules\":$firstContractSchedules,\"sample_first_schedule_id\":$sampleFirstSchedId,\"response_success\":${response.success}}"
        }
    } catch (e: Throwable) {
        // Backslashes must be escaped before quotes, because escaping a quote adds a backslash
        // that a later pass would double again. For example, a\"b becomes a\\\"b, whereas the
        // reverse order gives a\\\\"b.
        val msg = (e.message ?: "unknown")
            .replace("\\", "\\\\")  // backslash first
            .replace("\"", "\\\"")   // then quote
            .replace("\n", "\\n")    // then newlines
            .replace("\r", "\\r")    // then carriage returns
            .replace("\t", "\\t")    // then tabs
        "{\"error\":\"$msg\"}"
    }
}
