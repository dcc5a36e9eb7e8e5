/*
 * Fetches a reminder plan with one GET request authorized by a Bearer token.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.call.body
import io.ktor.http.HttpHeaders

class ReminderPlanApi(private val client: HttpClient) {
    /**
     * Decodes the reply as ReminderPlanResponse; BASE_URL is joined to the path with no separator,
     * so it must end with a slash.
     */
    suspend fun plan(token: String): ReminderPlanResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/customer/reminder-plan") { header(HttpHeaders.Authorization, "Bearer $token") }.body()
}
