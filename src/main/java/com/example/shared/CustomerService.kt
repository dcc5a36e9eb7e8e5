/*
 * Wraps customer auth and app-info network calls as blocking methods that each return a JSON
 * string rather than throwing. Each method runs its suspend API call inside runBlocking, encodes
 * the typed response with the shared Json instance, and turns any Throwable into a hand-built
 * error object tagged with an operation code. When a Context is given, login writes the token,
 * phone and customer snapshot to AuthStore, getAppInfo reads the token back, and logout clears it.
 * getAppInfo therefore reaches the network only after a successful login on an instance built with
 * a Context.
 */
package com.example.shared

import android.content.Context

import com.example.shared.api.ApiClient
import com.example.shared.api.customer.AppInfoApi
import com.example.shared.api.customer.AppInfoResponse
import com.example.shared.api.customer.CheckPhoneResponse
import com.example.shared.api.customer.CustomerAuthApi
import com.example.shared.api.customer.CustomerPayload
import com.example.shared.api.customer.LoginResponse
import com.example.shared.api.customer.LogoutResponse
import com.example.shared.api.customer.MeResponse
import com.example.shared.api.customer.PinChangeResponse
import com.example.shared.api.customer.PinResetResponse

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * Without a Context, authStore is null, so nothing is saved or cleared and getAppInfo always
 * answers not-logged-in.
 */
class CustomerService(context: Context? = null) {
    /**
     * One client backs both API wrappers, so they share its configuration.
     */
    private val client = ApiClient.create()
    private val authApi = CustomerAuthApi(client)
    private val appInfoApi = AppInfoApi(client)
    /**
     * encodeDefaults puts default-valued fields into every returned string; ignoreUnknownKeys lets
     * decoding skip fields the response classes do not declare.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val authStore = context?.let { AuthStore(it) }

    fun checkPhone(phone: String): String {
        return try {
            // runBlocking holds the calling thread until the request and encoding finish, and the
            // same holds for every method below.
            runBlocking {
                val r = authApi.checkPhone(phone)
                json.encodeToString(CheckPhoneResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            errorJson("check_phone_failed", t)
        }
    }

    fun login(
        phone: String,
        pin: String,
        latitude: Double? = null,
        longitude: Double? = null,
        capturedAt: String? = null
    ): String {
        return try {
            runBlocking {
                val result = authApi.login(
                    phone,
                    pin,
                    latitude = latitude,
                    longitude = longitude,
                    capturedAt = capturedAt
                )
                // The token is persisted only when the call succeeded and the token is non-blank.
                if (result.success && !result.data?.token.isNullOrBlank()) {
                    // result.data is known non-null here because a non-blank token was just read
                    // from it.
                    authStore?.saveToken(result.data.token)
                    authStore?.savePhone(phone)
                    // The customer snapshot is best-effort; failures must not fail the login.
                    try {
                        val customer = result.data.customer
                        if (customer != null) {
                            authStore?.saveCustomerSnapshot(
                                json.encodeToString(CustomerPayload.serializer(), customer)
                            )
                        }
                    } catch (_: Throwable) {
                    }
                }
                // The full response is returned even when success is false; a failed login leaves
                // earlier stored values untouched.
                json.encodeToString(LoginResponse.serializer(), result)
            }
        } catch (t: Throwable) {
            errorJson("login_failed", t)
        }
    }

    /**
     * The token is passed in by the caller, not read from authStore.
     */
    fun changePin(token: String, currentPin: String, newPin: String, newPinConfirmation: String): String {
        return try {
            runBlocking {
                val r = authApi.changePin(token, currentPin, newPin, newPinConfirmation)
                json.encodeToString(PinChangeResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            errorJson("change_pin_failed", t)
        }
    }

    fun requestPinReset(
        phone: String,
        idType: String,
        idLast4: String,
        newPin: String,
        newPinConfirmation: String
    ): String {
        return try {
            runBlocking {
                val r = authApi.requestPinReset(phone, idType, idLast4, newPin, newPinConfirmation)
                json.encodeToString(PinResetResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            errorJson("pin_reset_failed", t)
        }
    }

    fun me(token: String): String {
        return try {
            runBlocking {
                val r = authApi.me(token)
                json.encodeToString(MeResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            errorJson("me_failed", t)
        }
    }

    fun getAppInfo(): String {
        val token = authStore?.getToken()
        if (token.isNullOrBlank()) {
            // This fixed string is returned before any network call and does not go through
            // errorJson.
            return "{\"success\":false,\"message\":\"not-logged-in\"}"
        }
        return try {
            runBlocking {
                val r = appInfoApi.fetch(token)
                json.encodeToString(AppInfoResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            errorJson("app_info_failed", t)
        }
    }

    fun logout(token: String): String {
        return try {
            runBlocking {
                val r = authApi.logout(token)
                // On success the store is cleared only after the server call returns.
                authStore?.clear()
                json.encodeToString(LogoutResponse.serializer(), r)
            }
        } catch (t: Throwable) {
            // The store is also cleared on failure, so the local session ends whatever the server
            // did.
            authStore?.clear()
            errorJson("logout_failed", t)
        }
    }

    private fun errorJson(code: String, t: Throwable): String {
        // Double quotes become single quotes, and quote() escapes the rest (backslashes, line
        // breaks), so the message sits inside the hand-built JSON. For example, bad "pin" under
        // login_failed gives {"success":false,"message":"[login_failed] bad 'pin'"}.
        val message = (t.message ?: t::class.simpleName ?: "unknown").replace("\"", "'")
        // JSONObject.quote also adds the surrounding double quotes, so none are written around the
        // interpolation.
        return "{\"success\":false,\"message\":${JSONObject.quote("[$code] $message")}}"
    }
}
