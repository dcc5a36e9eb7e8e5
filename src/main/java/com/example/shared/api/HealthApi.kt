package com.example.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Health check API client.
 *
 * @param client Ktor HttpClient for making HTTP requests
 */
class HealthApi(private val client: HttpClient) {

    /**
     * Check backend health status.
     *
     * @return [HealthResponse] returned by the backend.
     * @throws Exception if the request fails or network is unavailable.
     */
    suspend fun check(): HealthResponse {
        // BASE_URL is joined with no separator, so it must end with a slash.
        val url = "${ApiConfig.BASE_URL}v1/health"
        // The body is decoded as HealthResponse from the declared return type.
        return client.get(url).body()
    }
}
