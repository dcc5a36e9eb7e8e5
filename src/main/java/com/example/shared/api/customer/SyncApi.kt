/*
 * Wraps two customer sync POST calls on a shared HttpClient; each sends the caller's token as a
 * bearer header and decodes the reply body.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders

class SyncApi(private val client: HttpClient) {

    /**
     * Sends cursors and pushes together in one request; body() decodes the reply into the declared
     * return type.
     */
    suspend fun batch(token: String, req: SyncBatchRequest): SyncBatchResponse =
        client.post("${ApiConfig.BASE_URL}mobile/v1/customer/sync/batch") {
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody(req)
        }.body()

    /** Sends only the current cursor map. */
    suspend fun peek(token: String, since: Map<String, String>): PeekResponse =
        client.post("${ApiConfig.BASE_URL}mobile/v1/customer/sync/peek") {
            header(HttpHeaders.Authorization, "Bearer $token")
            // Wraps the cursor map in a PeekRequest instead of sending the bare map.
            setBody(PeekRequest(since))
        }.body()
}
