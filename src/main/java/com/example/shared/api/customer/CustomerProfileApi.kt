/*
 * Reads and patches the caller's customer profile through the shared Ktor client; both calls use
 * one path under ApiConfig.BASE_URL, send the token as a Bearer header and decode the reply into
 * CustomerProfileResponse.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

class CustomerProfileApi(private val client: HttpClient) {

    /**
     * BASE_URL is joined to this path with no separator, so it must end with a slash.
     */
    suspend fun show(token: String): CustomerProfileResponse =
        client.get("${ApiConfig.BASE_URL}mobile/v1/customer/profile") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
        }.body()

    suspend fun update(token: String, patch: Map<String, String>): CustomerProfileResponse =
        client.patch("${ApiConfig.BASE_URL}mobile/v1/customer/profile") {
            header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            // The map goes out as a JSON object holding just the supplied keys.
            setBody(patch)
        }.body()
}
