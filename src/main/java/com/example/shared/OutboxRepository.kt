/*
 * Stores outgoing API calls in a local outbox table so they can be sent later. It also gives the
 * push step the pending rows and ways to record each outcome. enqueue normalizes the path and
 * inserts a row under a new UUID. listPending, markSent and markFailed serve the push service,
 * while summaryJson and clear work on the same pending list. Failures are logged and turned into
 * null, empty or zero results rather than thrown.
 */
package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.Outbox
import com.example.shared.db.VinePlusDb
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.text.Regex
import org.json.JSONArray
import org.json.JSONObject

class OutboxRepository(context: Context) {
    private val appContext = context.applicationContext

    fun enqueue(method: String, path: String, bodyJson: String?): String? {
        return try {
            // The UUID is returned to the caller as the entry's identifier, and a null return
            // means the insert failed.
            val id = UUID.randomUUID().toString()
            // The creation time is stored as ISO-8601 text that includes the offset.
            val createdAt = OffsetDateTime.now().toString()
            val normalizedPath = normalizePath(path)

            VinePlusDb.get(appContext).vinePlusDatabaseQueries.insertOutbox(
                id,
                method,
                normalizedPath,
                bodyJson,
                createdAt,
            )
            id
        } catch (e: Throwable) {
            Log.e("OutboxRepository", "enqueue failed", e)
            null
        }
    }

    // Strips scheme/host, the /api and mobile/v1 prefixes, and collapses repeated slashes.
    private fun normalizePath(raw: String): String {
        // For example, "/api/mobile/v1//customer/x" first has "/api/" replaced by "/", then loses
        // "mobile/v1", leaving "//customer/x", which collapses to "/customer/x". The /api step
        // needs the trailing slash, so a bare "/api" is kept.
        var p = raw.trim()
        p = p.replace(Regex("^https?://[^/]+"), "")
        p = p.replace(Regex("^/api/"), "/")
        p = p.replace(Regex("^/?mobile/v1"), "")
        if (!p.startsWith("/")) p = "/$p"
        p = p.replace(Regex("/+"), "/")
        return p
    }

    fun listPending(): List<Outbox> {
        return try {
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.selectPendingOutbox().executeAsList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun pendingCount(): Int {
        return try {
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.selectOutboxCount().executeAsOne().toInt()
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Failures here are only logged, so the push still counts the item as sent even if this update
     * was not saved.
     */
    fun markSent(id: Long) {
        try {
            val now = OffsetDateTime.now().toString()
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.markOutboxSent(now, id)
        } catch (e: Throwable) {
            Log.e("OutboxRepository", "markSent failed", e)
        }
    }

    fun markFailed(id: Long, error: String?) {
        try {
            val now = OffsetDateTime.now().toString()
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.markOutboxFailed(error, now, id)
        } catch (e: Throwable) {
            Log.e("OutboxRepository", "markFailed failed", e)
        }
    }

    fun clear() {
        try {
            val queries = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            // Only rows returned by listPending are deleted, one at a time. If that listing fails,
            // it returns an empty list and nothing is removed.
            listPending().forEach { queries.deleteOutboxById(it.id) }
        } catch (e: Throwable) {
            Log.e("OutboxRepository", "clear failed", e)
        }
    }

    fun summaryJson(): String {
        return try {
            val items = listPending()
            val array = JSONArray()
            items.forEach { item ->
                val obj = JSONObject().apply {
                    put("id", item.id)
                    put("client_id", item.client_id)
                    put("method", item.method)
                    put("path", item.path)
                    put("body_json", item.body_json ?: JSONObject.NULL)
                    put("status", item.status)
                    put("attempts", item.attempts)
                    put("created_at", item.created_at)
                }
                array.put(obj)
            }
            JSONObject().apply {
                put("pending_count", items.size)
                put("items", array)
            }.toString()
        } catch (e: Throwable) {
            """{"error":${JSONObject.quote(e.message ?: "unknown")}}"""
        }
    }
}
