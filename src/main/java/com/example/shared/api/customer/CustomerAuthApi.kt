/*
 * Wraps the customer authentication endpoints as suspend calls over an injected Ktor HttpClient.
 * Each method sends one request to ApiConfig.BASE_URL plus a fixed path, may add a JSON body and a
 * bearer token, and decodes the reply into its typed response with body(). checkPhone, login and
 * requestPinReset send no Authorization header. ping, me, logout and changePin require a token
 * string from the caller.
 */
package com.example.shared.api.customer

import com.example.shared.api.ApiConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

/**
 * JSON encoding of the request classes and decoding through body() depend on the plugins installed
 * on the injected client.
 */
class CustomerAuthApi(private val client: HttpClient) {

    /**
     * Paths are appended with no separator, so BASE_URL must end with a slash for the URL to be
     * valid.
     */
    suspend fun checkPhone(phone: String): CheckPhoneResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/check-phone") {
            contentType(ContentType.Application.Json)
            setBody(CheckPhoneRequest(phone))
        }.body()

    /**
     * deviceName has a fixed default and the location fields default to null, so a login needs
     * only phone and PIN.
     */
    suspend fun login(
        phone: String,
        pin: String,
        deviceName: String = "exampleapp-mobile",
        latitude: Double? = null,
        longitude: Double? = null,
        capturedAt: String? = null,
    ): LoginResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/login") {
            contentType(ContentType.Application.Json)
            setBody(LoginRequest(phone, pin, deviceName, latitude, longitude, capturedAt))
        }.body()

    /**
     * Sends only the bearer header, with no body and no content type.
     */
    suspend fun ping(token: String): PingResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/ping") {
            header(HttpHeaders.Authorization, "Bearer " + token)
        }.body()

    suspend fun me(token: String): MeResponse =
        client.get(ApiConfig.BASE_URL + "mobile/v1/customer/me") {
            header(HttpHeaders.Authorization, "Bearer " + token)
        }.body()

    suspend fun logout(token: String): LogoutResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/logout") {
            header(HttpHeaders.Authorization, "Bearer " + token)
            contentType(ContentType.Application.Json)
        }.body()

    /**
     * The method does not compare newPin with newPinConfirmation; it forwards both unchanged.
     */
    suspend fun changePin(
        token: String,
        currentPin: String,
        newPin: String,
        newPinConfirmation: String,
    ): PinChangeResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/pin/change") {
            header(HttpHeaders.Authorization, "Bearer " + token)
            contentType(ContentType.Application.Json)
            setBody(PinChangeRequest(currentPin, newPin, newPinConfirmation))
        }.body()

    /**
     * Needs no token: the caller identifies with phone, idType and idLast4 and sets the new PIN in
     * the same request.
     */
    suspend fun requestPinReset(
        phone: String,
        idType: String,
        idLast4: String,
        newPin: String,
        newPinConfirmation: String,
    ): PinResetResponse =
        client.post(ApiConfig.BASE_URL + "mobile/v1/customer/pin-reset") {
            contentType(ContentType.Application.Json)
            setBody(PinResetRequest(phone, idType, idLast4, newPin, newPinConfirmation))
        }.body()
}
