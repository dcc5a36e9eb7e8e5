/*
 * Fetches customer audio reminder data: each method sends a GET with a bearer token to a path
 * under ApiConfig.BASE_URL and decodes the JSON body into its response type.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class AudioReminderApi(private val client: HttpClient) {

    /**
     * Paths are appended with no separator, so BASE_URL must end in a slash.
     */
    suspend fun pack(token: String): AudioPackResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/customer/audio/pack") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.body()

    suspend fun schedule(token: String): ReminderScheduleResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/customer/audio/schedule") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.body()

    suspend fun account(token: String): AccountResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/customer/account") {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.body()
}
