package com.example.shared

import com.example.shared.api.ApiClient
import com.example.shared.api.HealthApi

import io.ktor.client.HttpClient

import kotlinx.coroutines.runBlocking

/**
 * Top-level shared service for the KMP library.
 *
 * Exposes a greeting and a backend health-check.
 */
class AppService {

    private val client: HttpClient = ApiClient.create()
    private val healthApi = HealthApi(client)

    fun getMessage(): String = "Hello from KMP shared logic"

    /**
     * Ping the backend health endpoint.
     * Runs synchronously on the calling thread.
     *
     * Returns a formatted status string on success, or an error description.
     */
    fun checkBackendHealth(): String {
        // Any Throwable becomes an error string, so this method never throws.
        return try {
            // Blocks the calling thread until check() returns or throws.
            val response = runBlocking { healthApi.check() }
            if (response.success) {
                // A missing data, services or field shows as "?" rather than "null".
                val db = response.data?.services?.database ?: "?"
                val cache = response.data?.services?.cache ?: "?"
                val queue = response.data?.services?.queue ?: "?"
                """
                ✅ Backend OK
                Status: ${response.data?.status}
                DB: $db | Cache: $cache | Queue: $queue
                Time: ${response.data?.timestamp}
                """.trimIndent()
            } else {
                "⚠️ Backend returned: ${response.message}"
            }
        } catch (e: Throwable) {
            "❌ Backend unreachable: ${e.message ?: e::class.simpleName}"
        }
    }
}
