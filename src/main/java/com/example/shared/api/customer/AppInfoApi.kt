/*
 * Fetches customer app info with one authenticated GET on the shared base URL and decodes the
 * response body into AppInfoResponse.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class AppInfoApi(private val client: HttpClient) {

    suspend fun fetch(token: String): AppInfoResponse =
        client.get(ApiConfig.BASE_URL + "mobile/v1/customer/app-info") {
            // Sends the caller's token as a bearer credential.
            header(HttpHeaders.Authorization, "Bearer $token")
        }.body()
}
