package com.example.shared.api.customer

import kotlinx.serialization.Serializable

/**
 * Top-level shape of the login response.
 */
@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: LoginData? = null,
)
