package com.example.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

/** Fetches the mobile configuration from the backend. */
class ConfigApi(private val client: HttpClient) {
    /**
     * BASE_URL ends in "/", so the default gives ".../api/mobile/v1/config".
     */
    suspend fun fetch(): ConfigResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/config").body()
}
