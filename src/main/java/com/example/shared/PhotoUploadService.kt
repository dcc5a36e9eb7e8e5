/*
 * Sends a base64 image to the customer photo endpoint as multipart form data and returns the
 * server's reply re-encoded as a JSON string. upload reads the stored token, decodes the payload,
 * blocks on the Ktor request, then serializes the typed PhotoUploadResponse back to text. A
 * missing token or any error inside the request path yields a JSON string with success false
 * instead of a thrown exception.
 */
package com.example.shared

import android.content.Context
import android.util.Base64
import com.example.shared.api.ApiClient
import com.example.shared.api.ApiConfig
import io.ktor.client.call.body
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlin.text.substringAfter
import org.json.JSONObject

class PhotoUploadService(context: Context) {
    private val authStore = AuthStore(context.applicationContext)
    private val client = ApiClient.create()
    /**
     * encodeDefaults keeps success, message and data in the output even when they still hold their
     * default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun upload(base64Data: String, filename: String): String {
        val token = authStore.getToken() ?: return """{"success":false,"message":"Not logged in"}"""
        return try {
            // Accepts both data URLs and bare base64 payloads
            val clean = base64Data.substringAfter("base64,", base64Data)
            // A malformed payload makes decode throw IllegalArgumentException, which the catch
            // below turns into an error string.
            val bytes = Base64.decode(clean, Base64.DEFAULT)
            // Blocks the calling thread until the response body is decoded.
            val resp = runBlocking {
                client.request {
                    method = HttpMethod.Post
                    setBody(MultiPartFormDataContent(formData {
                        append("photo", bytes, Headers.build {
                            append(HttpHeaders.ContentType, "image/jpeg")
                            append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                        })
                    }))
                    url(ApiConfig.BASE_URL + "mobile/v1/customer/photo")
                    header(HttpHeaders.Authorization, "Bearer $token")
                }.body<PhotoUploadResponse>()
            }
            json.encodeToString(PhotoUploadResponse.serializer(), resp)
        } catch (e: Throwable) {
            """{"success":false,"message":${JSONObject.quote("upload failed: " + (e.message ?: "unknown").replace("\"","'"))}}"""
        }
    }
}
