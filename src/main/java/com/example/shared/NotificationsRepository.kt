/*
 * Reads locally stored notifications and changes their read state, returning JSON strings to
 * callers instead of throwing. readAll turns each database row into a JSON object, filling
 * defaults for null columns and adding display-ready dates, then wraps the list in a success
 * envelope with counts and metadata. The mark methods update rows in the local database. The
 * ViaOutbox variants also queue a matching server request through OutboxRepository, which is sent
 * later by the push step. Every public method catches any Throwable, logs it, and reports failure
 * through its return value.
 */
package com.example.shared

import android.content.Context
import android.util.Log
import com.example.shared.db.VinePlusDb
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class NotificationsRepository(context: Context) {
    /**
     * Keeping the application context rather than the one passed in lets this object outlive an
     * activity without holding on to it.
     */
    private val appContext = context.applicationContext

    fun readAll(): String? {
        return try {
            val queries = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val rows = queries.selectAllNotifications().executeAsList()
            // An empty table returns null rather than an empty envelope, so a null result can mean
            // either that nothing is stored or that the read failed.
            if (rows.isEmpty()) return null

            // The unread count comes from its own query and is not derived from the rows just
            // listed.
            val unreadCount = queries.selectUnreadCount()
                .executeAsOne().toInt()

            val notificationsArray = JSONArray()
            rows.forEach { row ->
                val item = JSONObject().apply {
                    put("id", row.id)
                    put("type", row.type ?: "info")
                    put("category", row.category ?: "customer")
                    put("title", row.title ?: "")
                    put("body", row.body ?: "")
                    put("action_url", row.action_url ?: JSONObject.NULL)
                    // Flags are stored as integers, and only 1 counts as true, so null or any
                    // other value becomes false.
                    put("action_required", row.action_required == 1L)
                    put("priority", row.priority ?: 0L)
                    put("read", row.read == 1L)
                    put("read_at_short", formatShort(row.read_at))
                    put("created_at_short", formatShort(row.created_at))
                    put("created_ago", relativeTime(row.created_at))
                }
                notificationsArray.put(item)
            }

            // The meta block is fixed, so every successful read reports the database as its
            // source.
            JSONObject().apply {
                put("success", true)
                put("data", JSONObject().apply {
                    put("notifications", notificationsArray)
                    put("total", notificationsArray.length())
                    put("unread_count", unreadCount)
                })
                put("meta", JSONObject().apply {
                    put("online", true)
                    put("from_cache", true)
                    put("stale", false)
                    put("source", "db")
                })
            }.toString()
        } catch (e: Throwable) {
            Log.e("NotificationsRepository", "read failed", e)
            null
        }
    }

    fun markRead(id: Long): String {
        return try {
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.markNotificationRead(id)
            """{"success":true,"id":$id}"""
        } catch (e: Throwable) {
            Log.e("NotificationsRepository", "markRead failed", e)
            """{"success":false,"message":${JSONObject.quote(e.message ?: "unknown")}}"""
        }
    }

    fun markAllRead(): String {
        return try {
            val queries = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val rows = queries.selectAllNotifications().executeAsList()
            // Every row is updated, including rows already read, so the returned count is the
            // total number of notifications, not how many changed.
            rows.forEach { queries.markNotificationRead(it.id) }
            """{"success":true,"count":${rows.size}}"""
        } catch (e: Throwable) {
            Log.e("NotificationsRepository", "markAllRead failed", e)
            """{"success":false,"message":${JSONObject.quote(e.message ?: "unknown")}}"""
        }
    }

    fun markReadViaOutbox(id: Long): String {
        return try {
            VinePlusDb.get(appContext).vinePlusDatabaseQueries.markNotificationRead(id)
            // The local row changes at once, but the server call is only queued and goes out when
            // the outbox is pushed.
            OutboxRepository(appContext).enqueue("POST", "/customer/notifications/$id/read", null)
            """{"success":true,"id":$id}"""
        } catch (e: Throwable) {
            Log.e("NotificationsRepository", "markReadViaOutbox failed", e)
            """{"success":false,"message":${JSONObject.quote(e.message ?: "unknown")}}"""
        }
    }

    fun markAllReadViaOutbox(): String {
        return try {
            val queries = VinePlusDb.get(appContext).vinePlusDatabaseQueries
            val rows = queries.selectAllNotifications().executeAsList()
            rows.forEach { queries.markNotificationRead(it.id) }
            // A single bulk request is queued for all notifications rather than one request per
            // row.
            OutboxRepository(appContext).enqueue(
                "POST",
                "/customer/notifications/mark-all-read",
                null
            )
            """{"success":true,"count":${rows.size}}"""
        } catch (e: Throwable) {
            Log.e("NotificationsRepository", "markAllReadViaOutbox failed", e)
            """{"success":false,"message":${JSONObject.quote(e.message ?: "unknown")}}"""
        }
    }

    private fun formatShort(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            // The pattern "d MMM" gives the day without a leading zero and the abbreviated month
            // in the default locale. Unparseable input yields an empty string instead of an error.
            OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("d MMM"))
        } catch (_: Throwable) {
            ""
        }
    }

    // Older than a week falls back to the short date.
    private fun relativeTime(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            val then = OffsetDateTime.parse(iso)
            val now = OffsetDateTime.now()
            // As a worked example, 5400 seconds gives 5400 / 3600 = 1, so "1h ago", because
            // integer division truncates. 604800 seconds is seven days. A timestamp in the future
            // gives a negative count and so shows "Just now".
            val seconds = Duration.between(then, now).seconds
            when {
                seconds < 60 -> "Just now"
                seconds < 3600 -> "${seconds / 60}m ago"
                seconds < 86400 -> "${seconds / 3600}h ago"
                seconds < 604800 -> "${seconds / 86400}d ago"
                else -> formatShort(iso)
            }
        } catch (_: Throwable) {
            ""
        }
    }
}
