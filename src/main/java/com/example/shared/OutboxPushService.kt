/*
 * Sends every pending outbox entry to the server in one batch call and records each result back in
 * the outbox. pushAll builds the batch from OutboxRepository.listPending and blocks on
 * SyncApi.batch. It then marks matched rows as sent or failed and reports the counts as a JSON
 * string.
 */
package com.example.shared

import android.content.Context
import com.example.shared.api.ApiClient
import com.example.shared.api.customer.SyncApi
import com.example.shared.api.customer.SyncBatchRequest
import com.example.shared.api.customer.SyncPushItem
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class OutboxPushService(context: Context) {
    private val appContext = context.applicationContext
    private val authStore = AuthStore(appContext)
    private val outbox = OutboxRepository(appContext)
    private val api = SyncApi(ApiClient.create())

    fun pushAll(): String {
        // Without a stored token, nothing is read or sent.
        val token = authStore.getToken() ?: return """{"success":false,"message":"Not logged in"}"""

        return try {
            val pending = outbox.listPending()
            if (pending.isEmpty()) {
                return """{"success":true,"sent":0,"pending":0,"message":"Nothing to push"}"""
            }

            // The first argument is an empty map. Each item carries its outbox client id so that
            // results can be matched to rows afterwards.
            val request = SyncBatchRequest(
                emptyMap(),
                pending.map { item ->
                    SyncPushItem(
                        item.client_id,
                        item.method,
                        item.path,
                        parseBody(item.body_json),
                    )
                },
            )

            // runBlocking holds the calling thread until the network call returns, so callers
            // should run this where blocking is acceptable.
            val response = runBlocking { api.batch(token, request) }

            // Match each result back to its outbox row by client id.
            var sent = 0
            response.pushResults.forEach { result ->
                val item = pending.firstOrNull { it.client_id == result.id }
                    ?: return@forEach

                if (result.success) {
                    outbox.markSent(item.id)
                    sent++
                } else {
                    outbox.markFailed(item.id, result.message)
                }
            }

            """{"success":true,"sent":$sent,"pending":${outbox.pendingCount()}}"""
        } catch (e: Throwable) {
            """{"success":false,"message":${JSONObject.quote("push failed: " + (e.message ?: "unknown").replace("\"", "'"))}}"""
        }
    }

    private fun parseBody(bodyJson: String?): Map<String, String> {
        // Every value is flattened to a string. A blank or malformed body becomes an empty map, so
        // the item is still pushed, just without fields.
        if (bodyJson.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(bodyJson)
            val map = mutableMapOf<String, String>()
            obj.keys().forEach { key ->
                map[key] = obj.optString(key, "")
            }
            map
        } catch (_: Throwable) {
            emptyMap()
        }
    }
}
