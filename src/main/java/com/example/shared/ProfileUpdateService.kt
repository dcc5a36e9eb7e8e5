/*
 * Sends customer profile changes to the backend in one of two ways. update blocks on the profile
 * API call and then copies the server's returned profile into the local customer row.
 * updateViaOutbox merges the patch into the cached row straight away and queues a PATCH for later
 * delivery. Both methods report their outcome as a JSON string with success and message.
 * Exceptions caught inside them turn into a failure string instead of being thrown.
 */
package com.example.shared

import android.content.Context
import android.util.Log

import com.example.shared.api.ApiClient
import com.example.shared.api.customer.CustomerProfileApi
import com.example.shared.api.customer.CustomerProfileData
import com.example.shared.api.customer.CustomerProfileResponse
import com.example.shared.db.VinePlusDb

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import org.json.JSONObject

import java.time.OffsetDateTime

/**
 * Shared business logic for updating the customer profile.
 */
class ProfileUpdateService(context: Context) {
    private val appContext = context.applicationContext
    private val authStore = AuthStore(appContext)
    private val api = CustomerProfileApi(ApiClient.create())
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Returns a JSON result string with at least { success, message }. */
    fun update(patch: Map<String, String>): String {
        // With no stored token no request is made, and the caller gets a failure string.
        val token = authStore.getToken() ?: return """{"success":false,"message":"Not logged in"}"""

        return try {
            // runBlocking holds the calling thread until the suspend call returns, so the caller
            // waits for the whole network round trip.
            val response = runBlocking { api.update(token, patch) }
            val c = response.data
            // The local row is only written when the server reports success and sends profile
            // data.
            if (response.success && c != null) {
                try {
                    writeToLocalDb(c)
                } catch (t: Throwable) {
                    // A failed local write is only logged, so the caller still receives the
                    // server's successful response.
                    Log.e("ProfileUpdateService", "local DB write failed", t)
                }
            }
            // encodeDefaults makes fields still holding their default values appear in the
            // returned string.
            json.encodeToString(CustomerProfileResponse.serializer(), response)
        } catch (t: Throwable) {
            // Double quotes become single quotes, and quote() escapes the rest, so the message
            // cannot end the hand-built JSON string early.
            val msg = (t.message ?: "unknown").replace("\"", "'")
            """{"success":false,"message":${JSONObject.quote("update failed: $msg")}}"""
        }
    }

    /**
     * Optimistic path: writes the patch to the local cache, enqueues a PATCH
     * to /customer/profile in the outbox and returns the result as JSON.
     */
    fun updateViaOutbox(patch: Map<String, String>): String {
        // An empty patch skips both the local write and the enqueue.
        if (patch.isEmpty()) return """{"success":true,"message":"No changes"}"""

        // Optimistic local write
        try {
            val db = VinePlusDb.get(appContext)
            val current = db.vinePlusDatabaseQueries.selectCustomer().executeAsOneOrNull()
            // With no cached customer row the optimistic write is skipped, but the patch is still
            // enqueued.
            if (current != null) {
                // Keys missing from the patch keep the cached values. For example, patch
                // first_name "Ann" with cached last_name "Lee" gives full_name "Ann Lee". If the
                // joined name is blank, the cached full_name is kept.
                val merged = current.copy(
                    first_name = patch["first_name"] ?: current.first_name,
                    last_name = patch["last_name"] ?: current.last_name,
                    full_name = listOfNotNull(patch["first_name"] ?: current.first_name, patch["last_name"] ?: current.last_name)
                        .joinToString(" ").trim().ifBlank { current.full_name },
                    email = patch["email"] ?: current.email,
                    gender = patch["gender"] ?: current.gender,
                    dob = patch["dob"] ?: current.dob,
                    occupation = patch["occupation"] ?: current.occupation,
                    address = patch["address"] ?: current.address,
                    city = patch["city"] ?: current.city,
                    state = patch["state"] ?: current.state
                )
                db.vinePlusDatabaseQueries.upsertCustomer(
                    merged.id, merged.customer_no, merged.first_name, merged.last_name,
                    merged.full_name, merged.phone, merged.email, merged.gender,
                    merged.dob, merged.occupation, merged.address, merged.city, merged.state,
                    merged.status, merged.image_url,
                    merged.calendar_reminder_initiated_at,
                    merged.updated_at, merged.synced_at
                )
            }
        } catch (t: Throwable) {
            // A failed local write does not stop the enqueue, so the server can still receive the
            // change.
            Log.e("ProfileUpdateService", "optimistic write failed", t)
        }

        // Enqueue the change in the outbox
        return try {
            val outbox = OutboxRepository(appContext)
            // The patch map becomes a flat JSON object of string values, used as the request body.
            val payload = JSONObject(patch).toString()
            val id = outbox.enqueue(
                method = "PATCH",
                path = "/customer/profile",
                bodyJson = payload
            )

            // A null id from enqueue is reported as a failure, even though the cache may already
            // hold the merged values.
            if (id != null) {
                """{"success":true,"message":"Profile updated","queued":true}"""
            } else {
                """{"success":false,"message":"Enqueue failed"}"""
            }
        } catch (t: Throwable) {
            val msg = (t.message ?: "unknown").replace("\"", "'")
            """{"success":false,"message":${JSONObject.quote("Enqueue failed: $msg")}}"""
        }
    }

    private fun writeToLocalDb(d: CustomerProfileData) {
        val db = VinePlusDb.get(appContext)
        val existing = db.vinePlusDatabaseQueries.selectCustomer().executeAsOneOrNull()
        // synced_at and calendar_reminder_initiated_at come from the existing row rather than from
        // d. The current time is used only when no row exists yet.
        val syncedAt = existing?.synced_at ?: OffsetDateTime.now().toString()
        val calInit = existing?.calendar_reminder_initiated_at
        db.vinePlusDatabaseQueries.upsertCustomer(
            id = d.id, customer_no = d.customerNo,
            first_name = d.firstName, last_name = d.lastName,
            full_name = d.fullName, phone = d.phone, email = d.email,
            gender = d.gender, dob = d.dob, occupation = d.occupation,
            address = d.address, city = d.city, state = d.state,
            status = d.status, image_url = d.imageUrl,
            calendar_reminder_initiated_at = calInit,
            updated_at = d.updatedAt, synced_at = syncedAt
        )
    }
}
